/*
 * Holds one query's rows as column-to-value maps, with the table's row count and the offset used.
 */
package cn.aldevia.tools.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ResultEntity {

	/**
	 * 总数
	 */
	public int count=0;
	/**
	 * 跳过的记录数
	 */
	public int offset=0;
	/**
	 * 结果取值
	 */
	public List<Map<String, Object>> list=new ArrayList<Map<String, Object>>() ;
	
	
}
