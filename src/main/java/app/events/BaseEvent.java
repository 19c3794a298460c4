/*
 * Combines ordering, request filtering and identity with a hook that chooses which batch phases to
 * send.
 */
package app.events;

import app.report.RequestFilter;

public interface BaseEvent extends Sequenced, RequestFilter, Identifiable {

    void setBatchState(boolean withEndPhase);
}
