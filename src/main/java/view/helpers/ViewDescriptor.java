package view.helpers;

/**
 * A view that names itself in selectors and view info in place of its class name.
 */
public interface ViewDescriptor {

    String getLabel();
}
