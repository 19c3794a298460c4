package app.snapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import config.ConfigNode;
import logging.Logger;
import logging.LoggerFactory;

/**
 * The third-party network rules from the configuration ("thirdParty" → "rules": each with a
 * "urlPattern" regular expression, a "type", and "requests"/"responses" messages given by "id",
 * "attributes" and "path"); finds the first rule whose pattern occurs in a URL.
 */
public class RuleMatcher {
    public static final Logger LOG = LoggerFactory.getLogger(RuleMatcher.class);

    public volatile List<NetworkRule> rules = Collections.emptyList();
    public volatile List<Pattern> patterns = Collections.emptyList();

    public boolean isEmpty() {
        return rules.isEmpty();
    }

    public NetworkRule findRule(String url) {
        if (url == null) {
            return null;
        }
        List<NetworkRule> current = rules;
        List<Pattern> currentPatterns = patterns;
        for (int i = 0; i < current.size(); i++) {
            if (currentPatterns.get(i).matcher(url).find()) {
                return current.get(i);
            }
        }
        return null;
    }

    /** Replaces the rules; a rule with a bad pattern is left out. */
    public void load(ConfigNode thirdParty) {
        List<NetworkRule> loaded = new ArrayList<>();
        List<Pattern> loadedPatterns = new ArrayList<>();
        for (ConfigNode node : thirdParty.getChildren("rules")) {
            String urlPattern = node.getValue("urlPattern", (String) null);
            if (urlPattern == null) {
                continue;
            }
            try {
                loadedPatterns.add(Pattern.compile(urlPattern));
            } catch (PatternSyntaxException e) {
                LOG.log('w', "Third party rule with a bad url pattern %s left out", urlPattern);
                continue;
            }
            loaded.add(new NetworkRule(urlPattern, node.getValue("type", (String) null),
                    messages(node.getChildren("requests")), messages(node.getChildren("responses"))));
        }
        patterns = loadedPatterns;
        rules = loaded;
    }

    public static Collection<NetworkRule.NetworkMessage> messages(Collection<ConfigNode> nodes) {
        List<NetworkRule.NetworkMessage> messages = new ArrayList<>();
        for (ConfigNode node : nodes) {
            messages.add(new NetworkRule.NetworkMessage(node.getValue("id", (String) null),
                    node.getCollection("attributes", Collections.<String>emptyList()),
                    node.getCollection("path", Collections.<String>emptyList())));
        }
        return messages;
    }
}
