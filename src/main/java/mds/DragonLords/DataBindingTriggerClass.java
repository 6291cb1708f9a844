/*
 * Declares an empty public class with no fields or methods.
 */
package mds.dragonlords;

public class DataBindingTriggerClass {
}
