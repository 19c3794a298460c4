/*
 * Builds a JSON-supplying description for each event and stores it on the event with setCapture.
 * When no description can be built, the stage returns Discard, and BaseEventProcessor turns that
 * into an abort. Debug events become error reports. Touch, View and Dialog events are described
 * from their ViewInfo. Screen, tilt, key, background and web events are filled into a UiEvent
 * builder. The firstTapPending flag is shared with whoever constructs the processor: Activity and
 * Fragment events set it, and the next tap-like view event consumes it to mark the first tap.
 * Static tables map classes to type labels and to the ordered attributes tried when labelling a
 * view.
 */
package app.snapshot;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.event.JsonSupplier;
import app.events.EventTrigger;
import app.events.EventTrigger.EventKind;
import app.events.EventInfo;
import app.events.ViewElementInfo;
import app.events.ViewSegmentTracker;
import app.events2.EventAction;
import logging.Logger;
import logging.LoggerFactory;
import app.telemetry.ErrorReport;
import app.telemetry.UiEvent;
import app.telemetry2.CollectionUtils;
import app.telemetry2.GlyphUtils;
import app.telemetry2.JsonUtils;
import app.telemetry2.OrientationUtils;
import app.gesture.ContextInfo;
import view.helpers.ClassKeyedMap;
import view.helpers.ViewInfo;
import view.helpers.ViewUtils;

/**
 * Extract the proper attributes from a EventInfo and related ViewInfo and stores the generated description with {@link EventInfo#setCapture}
 */
public class EventDescriptionProcessor extends BaseEventProcessor {
    public static final Logger LOGGER = LoggerFactory.getLogger(EventDescriptionProcessor.class);

    /**
     * Readable type names; getTypeLabel falls back to the class's simple name when the lookup
     * finds nothing.
     */
    public static final ClassKeyedMap<String> TYPE_LABELS = new ClassKeyedMap<String>();
    /**
     * The order matters, because getViewLabel returns the first attribute in the list that is not
     * empty.
     */
    public static final List<ViewSelectorAttribute> DEFAULT_ATTRIBUTES;
    public static final ClassKeyedMap<List<ViewSelectorAttribute>> ATTRIBUTES_BY_TYPE;

    static{
        TYPE_LABELS.put(TextView.class, "Label");
        TYPE_LABELS.put(EditText.class, "Input");
        TYPE_LABELS.put(Button.class, "Button");
        TYPE_LABELS.put(CompoundButton.class, "CheckBox");
        TYPE_LABELS.put(RadioButton.class, "RadioButton");
        TYPE_LABELS.put(DatePicker.class , "DateSelector");
        TYPE_LABELS.put(Activity.class, "Activity");
        TYPE_LABELS.put(Dialog.class, "AlertDialog");
        TYPE_LABELS.put(WebView.class, "WebView");
        TYPE_LABELS.put(ImageView.class, "ImageView");
        
        DEFAULT_ATTRIBUTES = new ArrayList<ViewSelectorAttribute>(Arrays.asList(ViewSelectorAttribute.Tag,
            ViewSelectorAttribute.Text, ViewSelectorAttribute.ContentDescription, ViewSelectorAttribute.Id,
            ViewSelectorAttribute.Class));

        ATTRIBUTES_BY_TYPE = new ClassKeyedMap<List<ViewSelectorAttribute>>();
        ATTRIBUTES_BY_TYPE.put(TextView.class, new ArrayList<ViewSelectorAttribute>
            (Arrays.asList(ViewSelectorAttribute.Tag, ViewSelectorAttribute.Text,
                ViewSelectorAttribute.ContentDescription, ViewSelectorAttribute.Id, ViewSelectorAttribute.Class)));
        // For compound buttons Id comes before Text, so a button that has an id is labelled by
        // that id and not by its text.
        ATTRIBUTES_BY_TYPE.put(CompoundButton.class, new ArrayList<ViewSelectorAttribute>
            (Arrays.asList(ViewSelectorAttribute.Tag, ViewSelectorAttribute.Id, ViewSelectorAttribute.Text,
                ViewSelectorAttribute.Class)));
        // EditText uses Hint and no Text, so typed content never becomes the label.
        ATTRIBUTES_BY_TYPE.put(EditText.class, new ArrayList<ViewSelectorAttribute>
            (Arrays.asList(ViewSelectorAttribute.Tag, ViewSelectorAttribute.Hint,
                ViewSelectorAttribute.ContentDescription, ViewSelectorAttribute.Id, ViewSelectorAttribute.Class)));
        ATTRIBUTES_BY_TYPE.put(ContextInfo.class, new ArrayList<ViewSelectorAttribute>
            (Arrays.asList(ViewSelectorAttribute.Tag, ViewSelectorAttribute.ContentDescription)));
        ATTRIBUTES_BY_TYPE.put(Dialog.class, new ArrayList<ViewSelectorAttribute>(Arrays.asList(ViewSelectorAttribute.Tag,
            ViewSelectorAttribute.ContentDescription, ViewSelectorAttribute.Text)));

    }

    /**
     * Used only to test whether a single character has a glyph.
     */
    public final Paint paint;
    public final AtomicBoolean firstTapPending;

    public EventDescriptionProcessor(AtomicBoolean firstTapPending) {
        this.firstTapPending = firstTapPending;
        paint = new Paint();
    }

    @Override
    public String toString() {
        return TAG;
    }

    @Override
    public ProcessResult processEvent(EventKind eventKind, EventInfo ei, ViewSegmentTracker viewSegmentTracker) {
        // Payload events pass through with no capture and leave firstTapPending unchanged.
        if(EventTrigger.EventKind.PayLoad == eventKind){
            return ProcessResult.Processed;
        }
        if (EventTrigger.EventKind.Activity == eventKind || EventTrigger.EventKind.Fragment == eventKind) {
            // Set before the description is built, so entering a new screen re-arms first-tap
            // tracking.
            firstTapPending.set(true);
        }

        JsonSupplier viewDescription = null;
        if(eventKind == EventTrigger.EventKind.Debug){
            viewDescription = buildDebugDescription(ei);
        }else {
            viewDescription = buildEventDescription(eventKind, ei);
        }
        // Null comes from a Touch, View or Dialog event without ViewInfo; Discard makes the base
        // class throw, so later stages do not run.
        if (viewDescription == null) {
            LOGGER.log('w', "Could not build a ViewDescription for " + ei.getViewInfo());
            return ProcessResult.Discard;
        }

        if (LOGGER.isLoggable()) {
            LOGGER.log('i', "event %s", viewDescription);
        }
        ei.setCapture(viewDescription);
        return ProcessResult.Processed;
    }

    public UiEvent buildEventDescription(EventKind eventKind, EventInfo ei) {
        // The target name becomes the previous page for screen events.
        String previousScreenName = ei.getTargetName();
        // The view cases return their own result and never use this builder.
        UiEvent.UiEventBuilder builder = UiEvent.builderForAction(ei.getActionType(), ei.getViewName());

        switch (eventKind) {
            case Touch:
            case View:
            case Dialog:
                if (ei.getViewInfo() == null) {
                    LOGGER.log('w', "View Info is null, there won't be a EventDescription associated with last User event");
                    return null;
                }
                return buildViewDescription(ei);
            case PageUnload:
            case Activity:
            case Fragment:
            case StartScreenName:
                // Description order: the view name, else the screen class's simple name; Activity
                // events use the activity name when it is not empty; Fragment events use the
                // joined fragment names, or the primary name when those join to empty.
                Class screenType = ei.getTargetClass();
                String screenDescription = ei.getViewName();
                if (screenType != null) {
                    builder.setClassName(getTypeLabel(screenType));
                    if (TextUtils.isEmpty(screenDescription)) {
                        screenDescription = screenType.getSimpleName();
                    }
                }
                if (eventKind == EventTrigger.EventKind.Activity && !TextUtils.isEmpty(ei.getLocatorInfo().activityName)) {
                    screenDescription = ei.getLocatorInfo().activityName;
                }
                if (eventKind == EventTrigger.EventKind.Fragment) {
                    builder = builder.setClassName("Fragment").setSegment(true);
                    if (TextUtils.isEmpty(CollectionUtils.joinNonNull(ei.getLocatorInfo().fragmentNames))) {
                        screenDescription = ei.getLocatorInfo().getPrimaryName();
                    } else {
                        screenDescription = CollectionUtils.joinNonNull(ei.getLocatorInfo().fragmentNames);
                    }
                }
                if (!TextUtils.isEmpty(previousScreenName)) {
                    builder.setPrevApplicationPage(previousScreenName);
                }
                builder.setDescription(screenDescription)
                    .setNativeScreen(ei.getLocatorInfo().activityName)
                    .setParentAndPage(screenDescription).setViewContent(extractIds(ei.getElements()));
                break;
            case Tilt:
                builder.setDescription(OrientationUtils.getOrientationName(ei.getOrientation())).setClassName("Device");
                break;
            case Key:
                builder.setDescription(ei.getActionType().label).setViewContent(extractIds(ei.getElements())).setClassName("Hardware Key");
                break;
            case AppBackground:
                builder.setDescription("AppBackground").setClassName(ei.getActionType().label);
                break;
            case Web:
                // Web events take their description, input and flags from the touch info and not
                // from a ViewInfo.
                ContextInfo touchInfo = ei.getTouchInfo();
                builder.setDescription(touchInfo.getDescription())
                    .setClassName(touchInfo.getClassName()).setInput(touchInfo.getInput())
                    .setControlVisualName(touchInfo.getControlName()).setBeaconValue(touchInfo.getBeaconValue())
                    .setSensitive(touchInfo.isSensitive());
                break;
        }
        // Kinds not listed get the builder as builderForAction made it, with nothing added.
        return builder.build();
    }

    /**
     * Debug events are sent as an error report, with the start time as timestamp.
     */
    public final JsonSupplier buildDebugDescription(EventInfo ei){
        ErrorReport.ErrorReportBuilder builder = new ErrorReport.ErrorReportBuilder();
        // The id and timestamp are written straight into the builder's JSON before the builder
        // chain runs.
        JsonUtils.safePut(builder.json, "id", ei.getErrorId());
        JsonUtils.safePut(builder.json, "timestamp", ei.getStartTime());
        return builder.withMessage(ei.getMessage()).withErrorMessage(ei.getErrorMessage()).withPrevEvents(ei.getPrevEvents()).build();
    }

    public final UiEvent buildViewDescription(EventInfo ei) {
        ViewInfo vi = ei.getViewInfo();
        if(vi == null){
            return null;
        }
        Point topLeftPoint = ViewUtils.getTopLeft(vi.getBounds());
        UiEvent.UiEventBuilder builder = UiEvent.newBuilder();
        // The pointer location is preferred; the top-left of the view bounds is used only when
        // there is no pointer.
        builder.setLocation(ei.getPointer() != null ? ei.getPointer() : topLeftPoint);
        String text = null, input = null;
        // Sensitive fields mask both values, so neither the text nor the resolved text is sent.
        if (vi.isSensitiveField()) {
            text = MASK;
            input = MASK;
        } else {
            text = resolveText(vi, getViewValue(vi));
            input = resolveText(vi, vi.getResolvedText());
        }

        // Only a non-negative input type is passed on as the selected index.
        if (vi.getInputType() >= 0) {
            builder.setSelectedIndex(vi.getInputType());
        }

        boolean firstTap = false;
        if (EventAction.isTapLike(ei.getActionType())) {
            // getAndSet consumes the flag: the first tap-like event after a screen event gets
            // true, and later taps get false until the next Activity or Fragment event.
            firstTap = firstTapPending.getAndSet(Boolean.FALSE);
        }

        Class<?> viewClass = vi.getViewClass();
        return builder.setAction(ei.getActionType())
                .setFirstTap(firstTap).setControlVisualName(input).setInput(text)
                .setClassName(getTypeLabel(viewClass)).setNativeClassName(getViewName(vi))
                .setDescription(getViewLabel(vi)).setParentAndPage(ei.getViewName())
                .setNativeScreen(ei.getLocatorInfo().activityName)
                .setComponentId(vi.getId() == null ? "0" : vi.getId()).setTouchStart(ei)
                .setTouchEnd(ei).setSelector(vi.getSelector()).setViewId(vi.getViewId())
                .setViewContent(extractIds(ei.getElements()))
                .setAccessibilityLabel(vi.getContentDescription()).setAccessibilityId(vi.getTag())
                .build();
    }

    /**
     * Returns null for null or empty input; otherwise the returned list holds only the unresolved
     * identifiers and may be empty, while the resolved elements stay in the collection passed in.
     */
    public final Collection<String> extractIds(Collection<ViewElementInfo> elements) {
        if (CollectionUtils.isNullOrEmpty(elements)) {
            return null;
        }
        ArrayList<String> ids = new ArrayList<String>(elements.size());
        Iterator<ViewElementInfo> iterator = elements.iterator();
        while (iterator.hasNext()) {
            ViewElementInfo element = iterator.next();
            // elements that are not resolved are reported by id only and taken out of the collection
            if (!element.isResolved()) {
                ids.add(element.getIdentifier());
                iterator.remove();
            }
        }
        return ids;
    }

    public final boolean isUndrawableSingleChar(String text) {
        // True only for text that trims to one character the paint's font cannot draw; empty or
        // null text gives false, and " a " trims to "a", which the font can draw.
        return TextUtils.isEmpty(text) ? false : (text.trim().length() == 1 && !GlyphUtils.hasGlyph(paint, text.trim()));
    }

    public final String getViewLabel(ViewInfo vi) {
        // Example: a TextView with an empty tag and text "OK" is labelled "OK"; when every
        // attribute is empty the label is null.
        for (ViewSelectorAttribute attr : getAttributesFor(vi.getViewClass())) {
            String value = getAttributeValue(vi, attr);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    public static String getViewValue(ViewInfo vi) {
        if(vi.isSensitiveField()) return null;
        else if(RadioButton.class.isAssignableFrom(vi.getViewClass())){
            return vi.getText();
        }else if(CompoundButton.class.isAssignableFrom(vi.getViewClass())){
            return vi.isSelected ? "ON" : "OFF";
        }else{
            return vi.getText();
        }
    }

    public final String resolveText(ViewInfo vi, String text) {
        // Replaces an undrawable single character with the content description, if there is one,
        // so the reported text is readable.
        if (isUndrawableSingleChar(text)) {
            String cd = vi.getContentDescription();
            if (!TextUtils.isEmpty(cd)) {
                text = cd;
            }
        }
        return text;
    }

    public final String getAttributeValue(ViewInfo vi, ViewSelectorAttribute attr) {
        switch (attr) {
        case Tag:
            return vi.getTag();
        case Text:
             return vi.isSensitiveField() ? null : vi.getText();
        case ContentDescription:
            return vi.isSensitiveField() ? null : vi.getContentDescription();
        case Hint:
            return vi.getHint();
        case Rect:
            // the rectangle description is not used, the tag is returned
            ViewUtils.describeRect(vi.getBounds());
            return vi.getTag();
        case Id:
            return vi.getId();
        case Class:
            return vi.getViewClass().getSimpleName();
        }
        return null;
    }

    public final String getTypeLabel(Class<?> type) {
        String typeLabel = TYPE_LABELS.get(type);
        return TextUtils.isEmpty(typeLabel) ? type.getSimpleName() : typeLabel;
    }

    public final List<ViewSelectorAttribute> getAttributesFor(Class<?> type) {
        List<ViewSelectorAttribute> attributes = ATTRIBUTES_BY_TYPE.get(type);
        return attributes == null ? DEFAULT_ATTRIBUTES : attributes;
    }

    public final String getViewName(ViewInfo vi) {
        // The resource name is preferred; the simple class name is used when the resource name is
        // empty.
        return TextUtils.isEmpty(vi.getResourceName()) ? vi.getViewClass().getSimpleName() : vi.getResourceName();
    }

    public enum ViewSelectorAttribute { ContentDescription, Text, Hint, Id, Class, Rect, Tag;
        /**
         * Returns a new array in declaration order on each call.
         */
        public static ViewSelectorAttribute[] all(){return new ViewSelectorAttribute[]{ContentDescription, Text, Hint, Id, Class, Rect, Tag};}
    }

    private static final String MASK = "*****";
    public static final String TAG = EventDescriptionProcessor.class.getSimpleName();
}
