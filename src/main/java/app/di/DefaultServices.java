/*
 * Builds the registry's provider list: the primary then the secondary service, each added only
 * when it reports itself available.
 */
package app.di;

import java.util.ArrayList;
import java.util.List;

import app.session.Service;

public class DefaultServices {

    static List<Service> collectProviders() {
        List<Service> services = new ArrayList<>();
        if (PrimaryService.isAvailable())
            services.add(new PrimaryService());
        if (SecondaryService.isAvailable())
            services.add(new SecondaryService());
        return services;
    }

}
