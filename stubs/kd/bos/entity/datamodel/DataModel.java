/*
 * Stand-in for the host report platform's data model of a report form: the filter fields' values.
 * Field types come from the report registry: date (a yyyy-MM-dd text becomes a Date),
 * basedata:ENTITY (a pk becomes the object read from the store), mulbasedata:ENTITY (pks or objects
 * become a collection of {fbasedataid: object}), anything else is kept as given.
 */
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataModel {

	private final MainEntityType entityType;
	private final Map<String, String> fieldTypes;
	private final Map<String, Object> values = new HashMap<>();

	public DataModel(String formId, Map<String, String> fieldTypes) {
		this.entityType = new MainEntityType(formId);
		this.fieldTypes = fieldTypes;
	}

	public MainEntityType getDataEntityType() {
		return entityType;
	}

	public Object getValue(String name) {
		return values.get(name);
	}

	public void setValue(String name, Object value) {
		String type = fieldTypes.getOrDefault(name, "text");
		String entity = type.substring(type.indexOf(':') + 1);
		if (value instanceof String && type.equals("date")) {
			value = QueryServiceHelper.toDate((String) value);
		} else if (value != null && type.startsWith("basedata:")) {
			value = load(entity, value);
		} else if (value != null && type.startsWith("mulbasedata:")) {
			Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value)
					: value instanceof Collection ? (Collection<?>) value : List.of(value);
			DynamicObjectCollection rows = new DynamicObjectCollection();
			for (Object item : items) {
				DynamicObject row = new DynamicObject();
				row.set("fbasedataid", load(entity, item));
				rows.add(row);
			}
			value = rows.isEmpty() ? null : rows;
		}
		values.put(name, value);
	}

	/** The value a search hands on: a multi-select field gives the chosen objects themselves. */
	public Object getFilterValue(String name) {
		Object value = values.get(name);
		if (value != null && fieldTypes.getOrDefault(name, "").startsWith("mulbasedata:")) {
			DynamicObjectCollection objects = new DynamicObjectCollection();
			((DynamicObjectCollection) value).forEach(row -> objects.add((DynamicObject) row.get("fbasedataid")));
			return objects;
		}
		return value;
	}

	private static DynamicObject load(String entity, Object value) {
		return value instanceof DynamicObject ? (DynamicObject) value : QueryServiceHelper.loadSingle(value, entity);
	}
}
