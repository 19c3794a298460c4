/*
 * Fans each fragment lifecycle notification out to every registered FragmentEventListener in turn.
 * A listener may throw EventFilterException to veto the event: if shouldDiscard() is true the loop
 * stops and later listeners never see it, otherwise the next listener is still called. Any other
 * throwable, Errors included, is logged with the listener and the loop carries on, so one failing
 * listener cannot block the rest.
 */
package app.monitor;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import app.events2.EventData;
import errors.EventFilterException;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Notifies the registered listeners of fragment lifecycle events.
 */
public class FragmentEventDispatcher {

    public static final Logger LOG = LoggerFactory.getLogger(FragmentEventDispatcher.class);

    /**
     * Listeners are called in registration order. Copy-on-write, so a listener may register or
     * unregister, itself included, while a notification is going on.
     */
    public final Collection<FragmentEventListener> listeners =
            new CopyOnWriteArrayList<FragmentEventListener>();

    /**
     * Null is ignored. Duplicates are not checked, so a listener added twice is called twice per
     * event and needs two removals.
     */
    public void addListener(FragmentEventListener listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(FragmentEventListener listener) {
        if (listener != null) {
            this.listeners.remove(listener);
        }
    }


    /**
     * Listeners receive only the name; created and started events carry no EventData.
     */
    public void notifyCreated(String className) {
        for (FragmentEventListener listener : listeners) {
            try {
                listener.onCreated(className);
            } catch (EventFilterException filterE){
                if (filterE.shouldDiscard()){
                    LOG.log('w',"Discarding fragment %s created event",  className, filterE);
                    // Breaking here means that with listeners A, B and C, a discard from B leaves
                    // C unnotified.
                    break;
                }
            }
            catch (Throwable t) {
                LOG.logException('e', "Exception when notifying listener %s on Fragment: %s created event", t, listener, className);
            }
        }

    }

    public void notifyStarted(String className) {
        for (FragmentEventListener listener : listeners) {
            try {
                listener.onStarted(className);
            }catch (EventFilterException filterE){
                if (filterE.shouldDiscard()){
                    LOG.log('w',"Discarding fragment %s started event",  className, filterE);
                    break;
                }
            } catch (Throwable t) {
                LOG.logException('e', "Exception when notifying listener %s on Fragment: %s started event", t, listener, className);
            }
        }
    }

    public void notifyPaused(String className, EventData dataHolder) {
        for (FragmentEventListener listener : listeners) {
            try {
                listener.onPaused(className, dataHolder);
            }catch (EventFilterException filterE){
                if (filterE.shouldDiscard()){
                    LOG.log('w',"Discarding fragment %s paused event",  className, filterE);
                    break;
                }
            } catch (Throwable t) {
                // Unlike notifyCreated and notifyStarted, the log uses the event's tag rather than
                // the className argument.
                LOG.logException('e', "Exception when notifying listener %s on Fragment: %s paused event", t, listener, dataHolder.getTag());
            }
        }
    }

    public void notifyResumed(EventData dataHolder) {
        for (FragmentEventListener listener : listeners) {
            try {
                // There is no separate name argument here; the tag each listener receives is
                // whatever dataHolder.getTag() returns.
                listener.onResumed(dataHolder.getTag(), dataHolder);
            }catch (EventFilterException filterE){
                if (filterE.shouldDiscard()){
                    LOG.log('w',"Discarding fragment %s resumed event",  dataHolder.getTag(), filterE);
                    break;
                }
            }
            catch (Throwable t) {
                LOG.logException('e', "Exception when notifying listener %s on Fragment: %s resumed event", t, listener, dataHolder.getTag());
            }
        }
    }
}
