/*
 * Checks four rules by comparing fixed inputs with exact expected outputs: the SQL text
 * DatabaseTools builds from a QueryEntity for select, update and delete, how EventBusUtils
 * delivers and removes listeners, and how WheelView handles an out-of-range index with and without
 * wrapping. DatabaseTools and the bus are reached through getInstance rather than built per test,
 * and the bus test removes its listener before it ends.
 */
package cn.aldevia;

import cn.aldevia.eventbus.Event;
import cn.aldevia.eventbus.EventBusUtils;
import cn.aldevia.eventbus.EventListener;
import cn.aldevia.tools.database.DatabaseTools;
import cn.aldevia.tools.database.QueryEntity;
import cn.aldevia.ui.wheel.StringsWheelAdapter;
import cn.aldevia.ui.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * The rules the jobs rest on: SQL building, the shared bus and the wheel's wrap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class, shadows = HostAssetManager.class)
public class RulesTest {

    /**
     * Turns alternating key and value arguments into a map. A LinkedHashMap keeps the operators in
     * the order written, which the expected SQL text depends on. An odd argument count or a
     * non-String key throws.
     */
    private static Map<String, Object> ops(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void selectAppliesEveryOperatorQuotesAndPlacesLimitBeforeOffset() {
        QueryEntity q = new QueryEntity();
        // The embedded double quote must come back doubled, as "t""x", just as the apostrophe in
        // the like value comes back as 'it''s'.
        q.table = "t\"x";
        q.filter = Arrays.asList("a");
        q.query = new LinkedHashMap<>();
        // A double prints as 1.0 and an int as 5, and each operator of a field becomes its own
        // condition joined by and.
        q.query.put("n", ops("$gt", 1.0, "$lt", 5));
        // In the $in list the string is quoted while the number and the boolean go in bare: ( 'x'
        // ,2 ,true ).
        q.query.put("s", ops("$like", "it's", "$in", Arrays.asList("x", 2, true)));
        q.order = new LinkedHashMap<>();
        q.order.put("n", "desc");
        // A direction of up comes out as asc.
        q.order.put("s", "up");
        q.limit = 10;
        // Offset is set last, yet the SQL reads limit 10 offset 20, the order SQLite's syntax
        // needs.
        q.offset = 20;
        assertEquals("select \"a\" from \"t\"\"x\" where \"n\" > 1.0  and \"n\" < 5  and \"s\" like 'it''s'  and "
                        + "\"s\" in ( 'x' ,2 ,true )  order by \"n\"  desc,\"s\"  asc limit 10 offset 20",
                DatabaseTools.getInstance().buildQuerySql(q));
    }

    @Test
    public void updateAndDeleteUseOnlyTheFirstOperatorOfAField() {
        QueryEntity q = new QueryEntity();
        q.table = "t";
        q.query = new LinkedHashMap<>();
        // Of these two operators only $lte 9 appears in the update and delete statements; the $gte
        // 2 condition leaves no trace.
        q.query.put("n", ops("$gte", 2, "$lte", 9));
        // True is written as 1 and the string is quoted, while the null value of z is dropped from
        // the set list.
        Map<String, Object> data = ops("b", true, "s", "v", "z", null);
        assertEquals("update \"t\" set \"b\" = 1 ,\"s\" =  'v'   where \"n\" <= 9  ",
                DatabaseTools.getInstance().buildUpdateSql(data, q));
        assertEquals("DELETE FROM \"t\" where \"n\" <= 9  ", DatabaseTools.getInstance().buildDeleteSql(q));
        q.query = null;
        // With no query the delete has no where clause and no trailing spaces.
        assertEquals("DELETE FROM \"t\"", DatabaseTools.getInstance().buildDeleteSql(q));
    }

    @Test
    public void busCallsListenersOfTheTypeAndRemovesOneFromAllTypes() {
        final List<String> got = new ArrayList<>();
        EventListener listener = new EventListener() {
            @Override
            public void performed(Event event) {
                got.add(event.getType());
            }
        };
        EventBusUtils bus = EventBusUtils.getInstance();
        bus.addEventListener("a", listener);
        // Adding the same listener for a again does not give a second call: got holds one a after
        // the dispatch.
        bus.addEventListener("a", listener);
        bus.addEventListener("b", listener);
        bus.dispatchEvent(new Event(this, "a"));
        // A type with no listeners adds nothing and does not throw.
        bus.dispatchEvent(new Event(this, "c"));
        assertEquals(Arrays.asList("a"), got);
        // One remove call takes the listener off both a and b, so neither later event reaches it.
        bus.removeEventListener(listener);
        bus.dispatchEvent(new Event(this, "a"));
        bus.dispatchEvent(new Event(this, "b"));
        assertEquals(Arrays.asList("a"), got);
    }

    @Test
    public void cyclicWheelWrapsAndPlainWheelStopsAtTheEnds() {
        WheelView wheel = new WheelView(RuntimeEnvironment.getApplication());
        wheel.setAdapter(new StringsWheelAdapter(Arrays.asList("a", "b", "c")));
        wheel.setCyclic(true);
        // With three items and wrapping, 4 becomes 4 mod 3 = 1.
        wheel.setCurrentItem(4);
        assertEquals(1, wheel.getCurrentItem());
        // With wrapping, -1 becomes 2, the last item.
        wheel.setCurrentItem(-1);
        assertEquals(2, wheel.getCurrentItem());
        wheel.setCyclic(false);
        // Without wrapping the out-of-range 7 leaves the current item at 2, the last index.
        wheel.setCurrentItem(7);
        assertEquals(2, wheel.getCurrentItem());
    }
}
