package cn.aldevia.tools.database;

import java.util.List;
import java.util.Map;

/**
 * What the page asks of a table: columns (filter), conditions (query), order, group, limit and
 * offset; DatabaseTools builds the SQL from it.
 */
public class QueryEntity {
	public String table;
	public int offset = 0;
	public int limit = 0;
	public List<String> filter;
	public Map<String, String> order;
	public Map<String, Map<String, Object>> query;
	public List<String> group;
}
