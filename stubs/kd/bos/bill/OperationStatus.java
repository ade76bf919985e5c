/*
 * Stand-in for the host report platform's form operation status.
 */
package kd.bos.bill;

public enum OperationStatus {
	VIEW
}
