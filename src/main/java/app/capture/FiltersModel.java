/*
 * Holds one capture rule: a payload size limit, a sample rate, and the status codes, hosts,
 * content types and URL patterns to include or exclude. Every value is passed to the constructor
 * and read back through getters; nothing here tests the rule against a request. The constructor
 * stores the given collections directly, so later changes the caller makes to them show through
 * the getters.
 */
package app.capture;

import java.util.Collection;
import java.util.regex.Pattern;

public class FiltersModel {
    /**
     * The connection wrapper passes this value as the capture limit when it wraps a response body
     * or error stream.
     */
    public final int maxPayLoadSize;
    public final int sampleRate;
    public final Collection<Integer> statusCodes;
    public final Collection<String> hosts;
    public final Collection<String> contentTypes;
    public final Collection<Pattern> urlRegexToInclude;
    public final Collection<Pattern> urlRegexToExclude;

    public FiltersModel(int maxPayLoadSize, int sampleRate, Collection<Integer> statusCodes, Collection<String> hosts, Collection<String> contentTypes, Collection<Pattern> urlRegexToInclude, Collection<Pattern> urlRegexToExclude) {
        this.maxPayLoadSize = maxPayLoadSize;
        this.sampleRate = sampleRate;
        this.statusCodes = statusCodes;
        this.hosts = hosts;
        this.contentTypes = contentTypes;
        this.urlRegexToInclude = urlRegexToInclude;
        this.urlRegexToExclude = urlRegexToExclude;
    }

    public Collection<String> getContentTypes() {
        return this.contentTypes;
    }

    public Collection<String> getHosts() {
        return this.hosts;
    }

    public int getMaxPayLoadSize() {
        return this.maxPayLoadSize;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public Collection<Integer> getStatusCodes() {
        return this.statusCodes;
    }

    public Collection<Pattern> getUrlRegexToExclude() {
        return this.urlRegexToExclude;
    }

    public Collection<Pattern> getUrlRegexToInclude() {
        return this.urlRegexToInclude;
    }

    /**
     * Prints every field, with collections in their own toString form, which makes logged rules
     * easy to compare.
     */
    public String toString() {
        return "FiltersModel{maxPayLoadSize=" + this.maxPayLoadSize + ", sampleRate=" + this.sampleRate + ", statusCodes=" + this.statusCodes + ", hosts=" + this.hosts + ", contentTypes=" + this.contentTypes + ", urlRegexToInclude=" + this.urlRegexToInclude + ", urlRegexToExclude=" + this.urlRegexToExclude + '}';
    }
}
