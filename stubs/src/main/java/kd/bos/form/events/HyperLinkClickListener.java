package kd.bos.form.events;

/** Stand-in for the platform's grid hyperlink listener. */
public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
