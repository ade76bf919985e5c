/*
 * Stand-in for the host report platform's entity type: here only its name (the form id).
 */
package kd.bos.entity;

public class MainEntityType {

	private final String name;

	public MainEntityType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
