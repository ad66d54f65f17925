package kd.bos.entity.datamodel.events;

/** Stand-in for the platform's event after entry rows were added. */
public class AfterAddRowEventArgs {
}
