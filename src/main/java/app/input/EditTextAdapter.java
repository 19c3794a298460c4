package app.input;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import app.events2.EventAction;
import app.events2.EventData;
import app.events2.EventDispatcher;

/**
 * Follows what is typed into the EditTexts the pipeline meets (registry plugin 8): once the text
 * has settled for SETTLE_MS after a change, a SetText event for the field goes to the bus
 * (ViewFocusedChanged, view = the field, property "action" = SetText).
 */
public class EditTextAdapter {

    public static final long SETTLE_MS = 1000;

    public final EventDispatcher eventBus;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Set<EditText> adapted = Collections.newSetFromMap(new WeakHashMap<>());

    public EditTextAdapter(EventDispatcher eventBus) {
        this.eventBus = eventBus;
    }

    /** Starts following the field; false when view is no EditText or is followed already. */
    public synchronized boolean adapt(View view) {
        if (!(view instanceof EditText) || !adapted.add((EditText) view)) {
            return false;
        }
        final EditText field = (EditText) view;
        final Runnable report = () -> {
            EventData data = new EventData("SetText");
            data.view = field;
            data.parentView = field.getRootView();
            data.properties.put("action", EventAction.SetText);
            eventBus.dispatch(EventDispatcher.EventType.ViewFocusedChanged, data);
        };
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                handler.removeCallbacks(report);
                handler.postDelayed(report, SETTLE_MS);
            }
        });
        return true;
    }
}
