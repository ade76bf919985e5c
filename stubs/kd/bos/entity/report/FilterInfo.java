/*
 * Stand-in for the host report platform's FilterInfo: the filter items of a search (one per filter
 * field, plus any a plug-in adds) and the common filters, by name.
 */
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<FilterItemInfo> filterItems = new ArrayList<>();
	private Map<String, QFilter> commFilter = new HashMap<>();

	public List<FilterItemInfo> getFilterItems() {
		return filterItems;
	}

	public FilterItemInfo getFilterItem(String propName) {
		return filterItems.stream().filter(i -> i.getPropName().equals(propName)).findFirst().orElse(null);
	}

	public void addFilterItem(String propName, Object value) {
		filterItems.add(new FilterItemInfo(propName, value));
	}

	public Map<String, QFilter> getCommFilter() {
		return commFilter;
	}

	public void setCommFilter(Map<String, QFilter> commFilter) {
		this.commFilter = commFilter;
	}
}
