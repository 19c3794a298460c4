/*
 * Masks and filters captured HTTP payload events before they are stored. applyConfig reads the
 * payload size limit and a global list of URL path segments and query parameters to mask, and
 * forwards the whole config to the PayloadFilter. For each payload event, processEvent fetches the
 * rules matching the URL and applies each in turn: URL parts, request and response bodies, header
 * values masked with zeros, and excluded headers removed. It then applies the global URL mask and
 * wraps a rebuilt RawHttpEvent, with the checked duration, in a PayloadInfo limited to
 * maxPayloadSize.
 */
package app.snapshot;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.capture.PayloadData;
import app.capture.RawHttpEvent;
import app.capture.PayloadFilter;
import app.events.EventTrigger;
import app.events.EventInfo;
import app.events.ViewSegmentTracker;
import app.events2.EventType;
import app.telemetry.IdentifierKey;
import app.telemetry.PayloadInfo;
import app.telemetry.RuleSet;
import app.telemetry2.CollectionUtils;
import app.telemetry2.RepeatedChar;
import config.ConfigNode;
import config.ConfigSource;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Responsible for performing payload related operations - filter and mask.
 */
public class PayLoadMaskingProcessor extends BaseEventProcessor implements ConfigSource {
    public static final Logger logger = LoggerFactory.getLogger(PayLoadMaskingProcessor.class);
    /**
     * Three minutes, i.e. 180000 ms; validateDuration replaces longer durations with -1.
     */
    public static final long maxDurationMs = TimeUnit.MINUTES.toMillis(3L);

    /**
     * Default used until applyConfig reads "maxPayLoadSize"; passed to every PayloadInfo built
     * here.
     */
    public int maxPayloadSize = 4096;
    /**
     * Empty until configured; entries are compared case-insensitively with path segments and query
     * parameter names in maskUrl.
     */
    public Collection<String> urlPathsAndParamsToMask;
    public final PayloadFilter maskingRules;

    public PayLoadMaskingProcessor() {
        this.urlPathsAndParamsToMask = Collections.emptySet();
        this.maskingRules = new PayloadFilter();
    }

    /**
     * Returns a string of '0' of the same length, e.g. "abc" gives "000"; used for header values.
     */
    public static String maskWithZeros(String value) {
        RepeatedChar repeatedChar = new RepeatedChar(value.length(), '0');
        return TextUtils.substring(repeatedChar, 0, repeatedChar.count);
    }

    @Override
    public ProcessResult processEvent(EventTrigger.EventKind eventKind, EventInfo eventInfo, ViewSegmentTracker segmentTracker) {
        // Third-party payloads and all non-payload kinds pass through unchanged as Processed.
        if (EventTrigger.EventKind.PayLoad == eventKind && eventInfo.getType() != EventType.thirdPartyEvent) {
            RawHttpEvent payloadData = eventInfo.getHttpEvent();
            // A payload event with no HTTP event or no response is discarded after the warning
            // below.
            if (payloadData != null && payloadData.getResponsePayload() != null) {
                String url = payloadData.getUrl();
                List<RuleSet> rules = maskingRules.findMaskingRules(payloadData.getUrl());
                PayloadData request = payloadData.getRequestPayload();
                PayloadData response = payloadData.getResponsePayload();
                long duration = validateDuration(payloadData, eventInfo);
                // Rules are applied in list order and their effects accumulate: url and the
                // request and response bodies are chained through each rule, while header edits
                // change the header maps of payloadData's own payload objects in place.
                for (RuleSet rule : rules) {
                    if (rule != null) {
                        if (!rule.getMaskedUrlParts().isEmpty()) {
                            url = maskUrl(url, rule.getMaskedUrlParts());
                        }
                        request = maskBody(request, rule.getRequestBodyRules());
                        response = maskBody(response, rule.getResponseBodyRules());
                        maskHeaders(payloadData.getRequestPayload(), rule);
                        maskHeaders(payloadData.getResponsePayload(), rule);
                        excludeHeaders(payloadData.getRequestPayload(), rule);
                        excludeHeaders(payloadData.getResponsePayload(), rule);
                    }
                }
                // then the URL paths and parameters every payload masks
                payloadData.setUrl(maskUrl(url, urlPathsAndParamsToMask));
                // Without any rule, a null rule still strips headers whose name is null.
                if (rules.isEmpty()) {
                    excludeHeaders(payloadData.getRequestPayload(), null);
                    excludeHeaders(payloadData.getResponsePayload(), null);
                }
                // Method, status, start time and client type come from the original event; only
                // URL, bodies and duration carry the masking results.
                RawHttpEvent maskedData = new RawHttpEvent(payloadData.getUrl(), payloadData.getMethod(),
                        payloadData.getStatusCode(), request, response, duration, payloadData.getStartTime(),
                        payloadData.getClientType());
                eventInfo.setCapture(new PayloadInfo(maskedData, maxPayloadSize));
                return ProcessResult.Processed;
            }
            logger.log('w', "Unexpected state: payload data is null for payload event");
            return ProcessResult.Discard;
        }
        return ProcessResult.Processed;
    }

    // Durations above the limit are reported and replaced by -1
    public final long validateDuration(RawHttpEvent payloadData, EventInfo eventInfo) {
        // The check is strictly greater, so exactly 180000 ms is kept. For 240000 ms the message
        // reports 4 minutes, is also stored as custom data on the event, and -1 is returned.
        if (payloadData.getDurationMillis() > maxDurationMs) {
            long durationMinutes = TimeUnit.MILLISECONDS.toMinutes(payloadData.getDurationMillis());
            String message = String.format(Locale.getDefault(), "Invalid Duration time onPayloadEvent: %d",
                    Long.valueOf(durationMinutes));
            logger.log('e', message);
            eventInfo.putCustomData("PayLoadProcessor", message);
            return -1L;
        }
        return payloadData.getDurationMillis();
    }

    // Type 1 rules drop the body, type 2 rules mask the targeted parts of it
    public final PayloadData maskBody(PayloadData message, Collection<IdentifierKey> rules) {
        // A type 1 rule anywhere in the list wins over type 2 rules: the body becomes null with
        // length 0, while headers, the truncated flag and flags are kept.
        if (!rules.isEmpty()) {
            if (!CollectionUtils.filter(rules, rule -> rule.getType() == 1).isEmpty()) {
                return new PayloadData(message.getHeaders(), null, 0L, message.isTruncated(), message.getFlags());
            }
            Collection<IdentifierKey> maskRules = CollectionUtils.filter(rules, rule -> rule.getType() == 2);
            if (!CollectionUtils.isEmpty(maskRules)) {
                Collection targets = CollectionUtils.map(maskRules, IdentifierKey::getTarget);
                if (!CollectionUtils.isEmpty(targets)) {
                    // The type 2 targets go to PayloadMasker; a null result falls back to the
                    // unmasked message.
                    PayloadData maskedMessage = new PayloadMasker().maskPayload(message, targets);
                    if (maskedMessage != null) {
                        return maskedMessage;
                    }
                }
            }
        }
        // Empty rule lists and lists with neither type return the message as is.
        return message;
    }

    public final String maskUrl(String url, Collection<String> pathsAndParamsToMask) {
        // An empty URL or mask list, a parse failure or any exception returns the URL unchanged.
        if (!TextUtils.isEmpty(url) && !CollectionUtils.isEmpty(pathsAndParamsToMask)) {
            try {
                Uri uri = Uri.parse(url);
                if (uri == null) {
                    return url;
                }
                Uri.Builder builder = uri.buildUpon();
                // The path is cleared and rebuilt from the segment list so masked segments replace
                // the originals.
                builder.path("");
                List<String> segments = new ArrayList<>(uri.getPathSegments());
                // a matching path segment masks the segment that follows it
                for (int i = 0; i < segments.size(); i++) {
                    String segment = segments.get(i);
                    for (String pathOrParam : pathsAndParamsToMask) {
                        if (!segment.equalsIgnoreCase(pathOrParam)) {
                            continue;
                        }
                        int next = i + 1;
                        if (next < segments.size()) {
                            segments.set(next, maskWithAsterisks(segments.get(next)));
                            i = next;
                        }
                        break;
                    }
                }
                for (String segment : segments) {
                    builder.appendPath(segment);
                }
                // Query parameters are rebuilt one per distinct name, using getQueryParameter's
                // first value, so repeated parameters come back with a single value. With "token"
                // configured, "?token=abc&page=2" becomes "?token=***&page=2".
                builder.clearQuery();
                for (String name : uri.getQueryParameterNames()) {
                    String paramValue = uri.getQueryParameter(name);
                    for (String pathOrParam : pathsAndParamsToMask) {
                        if (name.equalsIgnoreCase(pathOrParam)) {
                            paramValue = maskWithAsterisks(paramValue);
                            break;
                        }
                    }
                    builder.appendQueryParameter(name, paramValue);
                }
                Uri maskedUri = builder.build();
                return maskedUri != null ? maskedUri.toString() : url;
            } catch (Exception e) {
                logger.log('e', "Error masking URL: " + e.getMessage());
                return url;
            }
        }
        return url;
    }

    public final void excludeHeaders(PayloadData message, RuleSet rule) {
        if (message != null && !CollectionUtils.isEmptyMap(message.getHeaders())) {
            Iterator<String> headerNames = message.getHeaders().keySet().iterator();
            while (headerNames.hasNext()) {
                String name = headerNames.next();
                // A header is kept only when its name is non-null and either no rule is given or
                // the rule does not exclude it; removal goes through the iterator so the key set
                // can change while it is walked.
                if (name != null && (rule == null || !rule.getExcludedHeaders().contains(name))) {
                    continue;
                }
                headerNames.remove();
                logger.log('d', "Excluded header %s from request", name);
            }
        }
    }

    @Override
    public Collection<Integer> getConfigKeys() {
        return ConfigNode.DEFAULT_IDS;
    }

    /**
     * Same-length run of '*', e.g. "42" gives "**"; used for URL segments and query values.
     */
    public final String maskWithAsterisks(String value) {
        RepeatedChar repeatedChar = new RepeatedChar(value.length(), '*');
        return TextUtils.substring(repeatedChar, 0, repeatedChar.count);
    }

    /**
     * rule must be non-null because its masked-header list is read in the condition; processEvent
     * only calls this with non-null rules.
     */
    public final void maskHeaders(PayloadData message, RuleSet rule) {
        if (message != null && !CollectionUtils.isEmptyMap(message.getHeaders())
                && !CollectionUtils.isEmpty(rule.getMaskedHeaders())) {
            Map<String, List<String>> headers = message.getHeaders();
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey() != null && rule.getMaskedHeaders().contains(entry.getKey())
                        && !CollectionUtils.isEmpty(entry.getValue())) {
                    // Each value of a listed header is replaced by zeros of equal length, and the
                    // new list is written back under the same key.
                    List<String> maskedValues = CollectionUtils.map(entry.getValue(),
                            PayLoadMaskingProcessor::maskWithZeros);
                    headers.put(entry.getKey(), maskedValues);
                    logger.log('d', "Masked header %s from request", entry.getKey());
                }
            }
        }
    }

    @Override
    public void applyConfig(ConfigNode configRoot) {
        // The "rawCapture" section is expected to exist; a missing "maxPayLoadSize" or
        // "urlPathAndParamsToMask" falls back to 4096 or an empty set.
        ConfigNode rawCapture = configRoot.getSection("rawCapture");
        maxPayloadSize = rawCapture.getInt("maxPayLoadSize", 4096).intValue();
        urlPathsAndParamsToMask = rawCapture.getStringSet("urlPathAndParamsToMask", Collections.emptySet());
        // Rule-based masking takes its settings from the full config root, not only the rawCapture
        // section.
        maskingRules.applyConfig(configRoot);
    }
}
