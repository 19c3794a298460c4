/*
 * Holds network rules as plain data: a URL pattern string, a type string, and request and response
 * collections of NetworkMessage. Each NetworkMessage keeps an id, a set of attribute strings and
 * an ordered path, and copies both into byte arrays when it is constructed.
 */
package app.snapshot;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

/**
 * A network rule: a URL matcher and a type with the request and response
 * messages it applies to.
 */

public class NetworkRule {
    public final String urlPattern;
    public final String type;
    public final Collection<NetworkMessage> requests;
    public final Collection<NetworkMessage> responses;

    /**
     * The collections are stored by reference, not copied, so later changes a caller makes to them
     * show through the getters and toString.
     */
    public NetworkRule(String urlPattern, String type, Collection<NetworkMessage> requests, Collection<NetworkMessage> responses) {
        this.urlPattern = urlPattern;
        this.type = type;
        this.requests = requests;
        this.responses = responses;
    }

    public Collection<NetworkMessage> getRequests() {
        return requests;
    }

    public Collection<NetworkMessage> getResponses() {
        return responses;
    }

    public String getType() {
        return type;
    }

    public String getUrlPattern() {
        return urlPattern;
    }

    @Override
    public String toString() {
        // The message collections print through their own toString, which for NetworkMessage gives
        // id, attributes and path.
        return String.format(Locale.getDefault(), "type=%s, urlMatcher=%s, requests=%s, responses=%s", type, urlPattern, requests, responses);
    }

    public static class NetworkMessage {

        public final Set<String> attributes;
        public final Stack<String> path;
        public final Stack<byte[]> pathBytes;
        public final Set<byte[]> attributeBytes;
        public final String id;

        /**
         * attributes must be non-null because it is iterated. path may be null, which leaves both
         * path stacks empty. Strings become bytes through getBytes() with the platform default
         * charset.
         */
        public NetworkMessage(String id, Collection<String> attributes, Collection<String> path) {
            this.id = id;
            this.attributes = new HashSet<>(attributes);
            // Arrays hash by identity, so every attribute string adds its own entry here, even
            // when two encodings have equal contents.
            this.attributeBytes = new HashSet<>(attributes.size());
            for (String attr : attributes) {
                attributeBytes.add(attr.getBytes());
            }
            this.path = new Stack<>();
            this.pathBytes = new Stack<>();
            // path and pathBytes are filled in the same iteration order, so position i in one
            // matches position i in the other, and the last element is the top of each stack.
            if (path != null) {
                for (String str : path) {
                    pathBytes.add(str.getBytes());
                }
                this.path.addAll(path);
            }
        }

        public Set<String> getAttributes() {
            return attributes;
        }

        public Set<byte[]> getAttributeBytes() {
            return attributeBytes;
        }

        public Stack<byte[]> getPathBytes() {
            return pathBytes;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "id=%s, attributes=%s, path=%s", id, attributes, path);
        }
    }
}
