/*
 * Builds the JSON text of one telemetry event. Callers fill an EventJson.Builder through chained
 * setters; several setters turn collections of view elements into JSONArrays straight away and
 * then empty the caller's collection. createEvent wraps the builder in an IdentityProvider whose
 * toJsonString reads the builder's fields only when it is called, so builder changes made after
 * createEvent still appear in the output. Correlation values are set on the provider itself. Debug
 * events take a short path with only the debug payload and timestamp. Any failure while building
 * is logged and yields null instead of a string.
 */
package app.event;

import android.text.TextUtils;

import app.events.DeadClickAction;
import app.events.ViewElementInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import logging.Logger;

import logging.LoggerFactory;

import app.telemetry.IdentityProvider;
import app.telemetry.JsonWrapper;
import app.telemetry.SystemMetrics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.telemetry2.CollectionUtils;
import app.telemetry2.TrackedJsonObject;

import app.events2.EventType;

/**
 *事件json信息内容
 *对应的类
 */
public class EventJson {
    public static final Logger LOG;
    static {
        // Created once when the class loads; getLogger hands out this same instance, and
        // toJsonString logs its failures through it.
        LOG = LoggerFactory.getLogger(EventJson.class);
    }

    /**
     * @return Logger instance
     */
    public static Logger getLogger() {
        return LOG;
    }

    /**
     * 获取事件json中的标识符部分
     *
     * @param deviceId The device id.
     * @return An identifiers json object for event json.
     * @throws JSONException In case of failed to build json.
     */
    public static JSONObject buildIdentifiers(final String deviceId) throws JSONException {
        // Holds only deviceId here; toJsonString adds sessionId to the same object. Under org.json
        // a null deviceId removes the key rather than storing a null.
        JSONObject identifiers = new JSONObject();
        identifiers.put("deviceId", deviceId);
        return identifiers;
    }

    /**
     *新建一个EventJson构造类
     *
     * @return A builder to create {@link EventJson}
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     *事件json构造类
     */
    public static class Builder {
        /**
         * Written to the output only when true, as "restricted".
         */
        public boolean restricted;

        /**
         * Set by setTexts only when the texts are non-empty, but by setViews on every call, so
         * whichever of the two is called last decides the value.
         */
        public boolean viewContentCollected;
        /**
         *表示事件触发的时间戳
         */
        public long timestamp;
        /**
         *触发的事件类型
         */
        public EventType eventType;
        /**
         * Serialized through its own toJson under "struggle" only when non-null.
         */
        public DeadClickAction struggleInfo;
        /**
         *用户属性
         */
        public JSONObject userDefinedProperties;
        /**
         * Goes into the "identifiers" object, next to sessionId.
         */
        public String deviceId;
        public String sessionId;
        /**
         * Omitted from the output when null or empty, as TextUtils.isEmpty decides.
         */
        public String segment;
        /**
         * Only ever set by setPluginTypes to a non-empty array, so toJsonString finds an element
         * at index 0.
         */
        public JSONArray pluginTypes;
        public JSONArray texts;
        public JSONObject debugInfo;
        public JSONArray viewsMaskingProperties;
        public JSONArray visibleComponents;
        public JSONArray views;
        public JSONObject extraInfo;
        public JSONObject metrics;
        /**
         * Not the same as the customProperties map parameter of createEvent. toJsonString uses
         * Builder.this to reach this field because the parameter shadows it.
         */
        public JSONObject customProperties;
        public JSONObject device;

        /**
         * 构建一个 {@link IdentityProvider}，不带自定义属性。
         *
         * @param userDefinedProperties  用户定义属性
         * @param superProperties        超级属性
         * @return 新的 {@link IdentityProvider}
         */
        public IdentityProvider build(final Map<String, Object> userDefinedProperties,
                                      final Collection<String> superProperties) {
            // Passes an empty custom-properties map, so the TrackedJsonObject receives only the
            // user-defined and super properties.
            return createEvent(userDefinedProperties, Collections.emptyMap(), superProperties);
        }

        /**
         * 创建一个负责构建事件 Json 字符串的 {@link IdentityProvider}.
         * 关联标识可通过
         * {@link IdentityProvider#setCorrelationUUID(java.util.UUID)} 和
         * {@link IdentityProvider#setCorrelationId(int)} 设置。
         *
         * @param userDefinedProperties   用户定义属性
         * @param customProperties        自定义属性
         * @param superProperties         超级属性
         *
         * @return IdentityProvider with a methods passed in
         */
        public IdentityProvider createEvent(final Map<String, Object> userDefinedProperties,
                                            final Map<String, String> customProperties,
                                            final Collection<String> superProperties) {
            // Captures the builder by reference and reads no fields until toJsonString runs, so
            // the same builder must not be reused for another event while this provider is still
            // pending.
            return new IdentityProvider() {
                // The defaults, null and 0, mean "not set"; neither value is written to the output
                // while it keeps its default.
                public UUID correlationUUID = null;
                public int correlationId = 0;

                @SuppressWarnings("PMD.PreserveStackTrace")
                @Override
                public String toJsonString() {
                    final TrackedJsonObject json;
                    try {
                        // The three maps from createEvent seed the object. Every field added below
                        // comes from the builder.
                        json = new TrackedJsonObject(userDefinedProperties, customProperties, superProperties);
                        json.put("version", "7.2224.4");// 固定版本号

                        // A debug event gets only the builder's custom properties under "debug"
                        // and the timestamp. Identifiers, device, metrics and correlation values
                        // are all skipped.
                        if (eventType == EventType.debug) {
                            json.put("debug", Builder.this.customProperties);
                            json.put("timeStamp", timestamp);
                            return json.toString();
                        }

                        if (struggleInfo != null) {
                            json.put("struggle", struggleInfo.toJson());
                        }

                        //Custom user defined properties
                        if (Builder.this.userDefinedProperties != null && Builder.this.userDefinedProperties.length() > 0) {
                            json.put("userDefinedProperties", Builder.this.userDefinedProperties);
                        }

                        //Plugin types
                        if (Builder.this.pluginTypes != null) {
                            // The first type always goes under "pluginType"; the whole array is
                            // added only when there are more. For example, ["a","b"] gives
                            // pluginType "a" and pluginTypes ["a","b"], while ["a"] gives only
                            // pluginType "a".
                            json.put("pluginType", Builder.this.pluginTypes.get(0));
                            if (Builder.this.pluginTypes.length() > 1) {
                                json.put("pluginTypes", Builder.this.pluginTypes);
                            }
                        }

                        json.put("identifiers", buildIdentifiers(Builder.this.deviceId).put("sessionId", Builder.this.sessionId));
                        // With org.json, putting a null device or metrics removes the key, so
                        // those keys are simply absent when they were never set.
                        json.put("device", Builder.this.device);
                        // The custom properties go under a key taken from the event type's name. A
                        // supplier that returned an empty object still produces that key, holding
                        // {}.
                        if (Builder.this.eventType != null && Builder.this.customProperties != null) {
                            json.put(Builder.this.eventType.name, Builder.this.customProperties);
                        }
                        json.put("metrics", Builder.this.metrics);
                        json.put("timeStamp", Builder.this.timestamp);
                        if (Builder.this.extraInfo != null) {
                            json.put("extraInfo", Builder.this.extraInfo);
                        }
                        if (Builder.this.visibleComponents != null) {
                            json.put("visibleComponents", Builder.this.visibleComponents);
                        }

                        // A correlation id of 0 counts as unset and is never written.
                        if (correlationId != 0) {
                            json.put("correlationId", correlationId);
                        }
                        if (correlationUUID != null) {
                            json.put("correlationUUID", correlationUUID);
                        }
                        if (restricted) {
                            json.put("restricted", restricted);
                        }
                        if (Builder.this.texts != null) {
                            json.put("texts", Builder.this.texts);
                        }
                        if (Builder.this.viewsMaskingProperties != null) {
                            json.put("viewsMaskingProperties", Builder.this.viewsMaskingProperties);
                        }
                        if (Builder.this.viewContentCollected) {
                            json.put("isViewContentCollected", true);
                        }
                        if (!TextUtils.isEmpty(Builder.this.segment)) {
                            json.put("segment", Builder.this.segment);
                        }
                        if (Builder.this.debugInfo != null) {
                            json.put("debugInfo", Builder.this.debugInfo);
                        }
                        if (Builder.this.views != null) {
                            json.put("views", Builder.this.views);
                        }

                        return json.toString();
                    } catch (final Throwable ex) {
                        // Catches any Throwable, including a RuntimeException thrown by a view
                        // element's serializer, so callers must be ready for a null string.
                        getLogger().log('e', "Json exception %s when build event json format", ex.getMessage());
                        return null;
                    }
                }

                @Override
                public void setCorrelationUUID(final UUID correlationUUID) {
                    this.correlationUUID = correlationUUID;
                }

                @Override
                public void setCorrelationId(final int correlationId) {
                    this.correlationId = correlationId;
                }
            };
        }

        /**
         * 设置时间戳
         *
         * @param timestamp
         * @return 此构造函数
         */
        public Builder setTimestamp(final long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         *  设置struggleInfo
         *
         * @param struggleInfo
         * @return 此构造函数
         */
        public Builder setStruggleInfo(final DeadClickAction struggleInfo) {
            this.struggleInfo = struggleInfo;
            return this;
        }

        /**
         * 设置segment
         *
         * @param segment
         * @return 此构造函数
         */
        public Builder setSegment(final String segment) {
            this.segment = segment;
            return this;
        }

        /**
         * 设置可见组件
         *
         * @param components 那一个是可见的.
         * @return 此构造函数
         */
        public Builder setVisibleComponents(final Collection<ViewElementInfo> components) {
            // A null or empty collection leaves any earlier visibleComponents value in place; it
            // does not clear it.
            if (components != null) {
                if (!components.isEmpty()) {
                    JSONArray visibleComponentsJson = new JSONArray();
                    for (ViewElementInfo component: components) {
                        // Visible components use the detailed form of each element, unlike texts
                        // and views, which use create.
                        JSONObject componentJson = component.toDetailJson();
                        visibleComponentsJson.put(componentJson);
                    }
                    this.visibleComponents = visibleComponentsJson;
                }
            }

            return this;
        }

        /**
         * 设置文本信息。
         *
         * @param texts  要在 json 中序列化的文本信息列表。
         * @param viewContentCollected 是否启用view-content数据收集。
         * @return {@code this} builder.
         */
        public Builder setTexts(final Collection<ViewElementInfo> texts,
                                final boolean viewContentCollected) {
            // For a null or empty collection nothing changes, not even viewContentCollected.
            if (!CollectionUtils.isNullOrEmpty(texts)) {
                try {
                    JSONArray textsJson = new JSONArray();
                    for (ViewElementInfo component : texts) {
                        JSONObject componentJson = component.create();
                        textsJson.put(componentJson);
                    }
                    this.texts = textsJson;
                } finally {
                    // The caller's collection is emptied even when serializing an element throws,
                    // so it must be mutable and must not be read again afterwards. The flag is
                    // still recorded in that case.
                    texts.clear();
                    this.viewContentCollected = viewContentCollected;
                }
            }
            return this;
        }

        /**
         *masked View 的信息
         *
         * @param viewProperties  要在 json 中序列化的屏蔽视图信息列表。
         * @return {@code this} builder.
         */
        public Builder setViewsMaskingProperties(final List<ViewElementInfo> viewProperties) {
            if (!CollectionUtils.isNullOrEmpty(viewProperties)) {
                try {
                    JSONArray maskingViewProperties = new JSONArray();
                    for (ViewElementInfo component : viewProperties) {
                        // Masked views are serialized with toLocJson, one object per element, in
                        // the list's iteration order.
                        JSONObject componentJson = component.toLocJson();
                        maskingViewProperties.put(componentJson);
                    }
                    this.viewsMaskingProperties = maskingViewProperties;
                } finally {
                    // Empties the caller's list whether or not serialization succeeded.
                    viewProperties.clear();
                }
            }
            return this;
        }

        /**
         * 设置debug info.
         *
         * @param debugInfo  debug 信息映射.
         * @return 此构造函数
         */
        public Builder setDebugInfo(final Map<String, Object> debugInfo) {
            if (debugInfo != null && !debugInfo.isEmpty()) {
                // Copies the map's entries into a new JSONObject. A null or empty map keeps the
                // earlier debugInfo.
                this.debugInfo = new JSONObject(debugInfo);
            }

            return this;
        }

        /**
         * 设置额外信息
         *
         * @param extra 额外信息
         * @return 此构造函数
         */
        public Builder setExtraInfo(final JsonWrapper extra) {
            if (extra != null) {
                // A null argument keeps the earlier extraInfo, while setMetrics with null clears
                // metrics.
                this.extraInfo = extra.create();
            }
            return this;
        }

        /**
         * 设置 metrics.
         *
         * @param metrics metrics.
         * @return 此构造函数.
         */
        public Builder setMetrics(final SystemMetrics metrics) {
            // Passing null clears any earlier metrics, so the "metrics" key is dropped from the
            // output.
            this.metrics = metrics != null ? metrics.create() : null;
            return this;
        }

        /**
         * Set custom properties to generate json object.
         *
         * @param supplier A json supplier.
         * @return {@code this} builder.
         */
        public Builder setCustomProperties(final JsonSupplier supplier) {
            // EmptyJsonSupplier.EMPTY gives an empty object, which is still written out, whereas a
            // null supplier leaves the field null and the key is omitted.
            this.customProperties = supplier != null ? supplier.create() : null;
            return this;
        }

        /**
         * 设置device信息.
         *
         * @param device 此设备记录的信息
         * @return 此构造函数
         */
        public Builder setDevice(final JSONObject device) {
            // The object is stored by reference, so later changes to it show up in the event JSON.
            this.device = device;
            return this;
        }

        /**
         * 设置事件类型
         *
         * @param eventType 事件类型.
         * @return 此构造函数
         */
        public Builder setEventType(final EventType eventType) {
            this.eventType = eventType;
            return this;
        }

        /**
         * 设置是否被限制
         *
         * @param restricted 是否被限制
         * @return 此构造函数
         */
        public Builder setRestricted(final boolean restricted) {
            this.restricted = restricted;
            return this;
        }

        /**
         * 设置 sessionId.
         *
         * @param sessionId session id.
         * @return 此构造函数
         */
        public Builder setSessionId(final String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        /**
         * 设置插件类型
         *
         * @param types 当前插件类型.
         * @return 此构造函数
         */
        public Builder setPluginTypes(final Collection<String> types) {
            if (!CollectionUtils.isNullOrEmpty(types)) {
                // Keeps the collection's iteration order; the first element becomes "pluginType"
                // in the output.
                final JSONArray pluginTypes = new JSONArray();
                for (final String type: types) {
                    pluginTypes.put(type);
                }
                this.pluginTypes = pluginTypes;
            }
            return this;
        }

        /**
         * Set path to view probes.
         *
         * @param views  view probes.
         * @param viewContentCollected Whether the view-content data collection is enabled.
         * @return {@code this} builder.
         */
        public Builder setViews(final Collection<ViewElementInfo> views,
                                final boolean viewContentCollected) {
            // Recorded before the emptiness check, so even a null or empty views collection
            // updates the flag.
            this.viewContentCollected = viewContentCollected;
            if (!CollectionUtils.isNullOrEmpty(views)) {
                try {
                    JSONArray viewsJson = new JSONArray();
                    for (ViewElementInfo view : views) {
                        JSONObject viewJson = view.create();
                        viewsJson.put(viewJson);
                    }
                    this.views = viewsJson;
                } finally {
                    // Empties the caller's collection even if serializing a view throws.
                    views.clear();
                }
            }
            return this;
        }

        /**
         *设置用户添加的自定义属性
         *
         * @param userDefinedProperties 用户自定义属性.
         * @return This builder.
         */
        public Builder setUserDefinedProperties(final JSONObject userDefinedProperties) {
            // Stored by reference; an empty object is accepted here but left out of the output.
            this.userDefinedProperties = userDefinedProperties;
            return this;
        }

        /**
         * 设置 deviceId
         * @return 此构造函数
         */
        public Builder setDeviceId(final String deviceId) {
            this.deviceId = deviceId;
            return this;
        }
    }
}
