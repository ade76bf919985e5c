/*
 * Stand-in for the host report platform's property-changed event: the field and its new value
 * (getChangeSet gives the new values).
 */
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs {

	/** The changed field. */
	public static class Property {

		private final String name;

		Property(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	private final Property property;
	private final Object newValue;

	public PropertyChangedArgs(String name, Object newValue) {
		this.property = new Property(name);
		this.newValue = newValue;
	}

	public Property getProperty() {
		return property;
	}

	public Object[] getChangeSet() {
		return new Object[] { newValue };
	}
}
