/*
 * Resolves services by class from one registry, built once from the default providers when this
 * class is first initialized.
 */
package app.di;

import app.session.Service;
import app.session.ServiceRegistry;

public class ServiceLocator {

    private static final ServiceRegistry registry;

    static {
        registry = new ServiceRegistry(DefaultServices.collectProviders());
    }

    public static <T extends Service> T getService(Class<T> cls) {
        return registry.resolve(cls);
    }

}
