package kd.bos.entity.datamodel.events;

/** Stand-in for the platform's event asking for the form's entity type. */
public class GetEntityTypeEventArgs {
}
