/*
 * Stand-in for the host report platform's DynamicObjectCollection: a list of data objects (an
 * entry, or the value of a multi-select field).
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;
}
