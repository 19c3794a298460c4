/*
 * Keeps one PayloadFilter for the monitor's lifetime and asks it which FiltersModel rule applies
 * to a transaction or to a URL. Callers treat a null rule as "do not capture". Configuration is
 * applied at construction and can be applied again later.
 */
package app.capture;

import config.ConfigNode;
import logging.Logger;
import logging.LoggerFactory;
import java.io.IOException;
import java.net.URL;

public abstract class AbstractHttpMonitor {
	public static final Logger LOG = LoggerFactory.getLogger(AbstractHttpMonitor.class);

	public PayloadFilter filterRegistry;

	public AbstractHttpMonitor(ConfigNode configuration) {
		filterRegistry = new PayloadFilter();
		applyConfig(configuration);
	}

	public FiltersModel getFilters(HttpTransaction tran) throws IOException {
		return filterRegistry.findMatchingRule(tran);
	}

	public FiltersModel getFiltersForUrl(URL url) {
		return filterRegistry.findRuleForUrl(url);
	}

	/**
	 * Synchronized on the monitor, so concurrent reconfigurations run one at a time; the two
	 * lookup methods are not synchronized.
	 */
	public synchronized void applyConfig(ConfigNode configuration) {
		filterRegistry.applyConfig(configuration);
	}
}
