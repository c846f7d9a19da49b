/*
 * Starts a session. Before the start-session call is sent, it gives the context a fresh session id
 * and start time, resets the last page view, restores any crash marker left in the system registry
 * and derives the first-day, week, month and year flags. After the call, it stores this session's
 * id and start time under CRASH and CRASHTS, which StopSessionCommand clears on a normal stop.
 */
package com.calretro.sdk.internal.analytics.command;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.analytics.Crash;
import com.calretro.sdk.internal.analytics.call.StartSessionCall;
import com.calretro.sdk.internal.analytics.request.PageViewRequest;
import com.calretro.sdk.internal.analytics.request.StartSessionRequest;
import com.calretro.sdk.internal.exception.client.EndpointNotInitializedException;
import com.calretro.sdk.internal.exception.client.UnknownProtocolException;
import com.calretro.sdk.internal.logging.LogManager;
import com.calretro.sdk.internal.utils.Utils;

/**
 * Collects a {@link StartSessionRequest} and executes it. Before the call will be fired this
 * command sets several session-specific states to the AgentContext.
 */
public class StartSessionCommand extends Command {
    private static final String TAG = StartSessionCommand.class.getSimpleName();

    private StartSessionRequest mRequest;

    /**
     * Creates a new command for session start calls.
     *
     * @param request Parameters for the request to be made
     */
    public StartSessionCommand(final StartSessionRequest request) {
        mRequest = request;
    }

    /**
     * Clearing first keeps a crash from an earlier start from carrying over. A Crash is built only
     * when the registry still holds a CRASH id, as it does when a previous start wrote the marker
     * and no stop cleared it. The crash timestamp may be null if only CRASH was stored.
     */
    private void setCrash(AgentContext ctx) {
        ctx.setCrash(null);

        String crashId = ctx.getSystemRegistry().get("CRASH");
        String crashTimestamp = ctx.getSystemRegistry().get("CRASHTS");

        if (crashId != null) {
            Crash crash = new Crash(crashId, crashTimestamp);
            ctx.setCrash(crash);
        }
    }

    /**
     * Compares the stored day-of-year with today's as strings. A null entry, for example after the
     * year reset, counts as a first hit and stores the current value.
     */
    private void setFirstDayHit(AgentContext ctx) {
        String lastDay = ctx.getSystemRegistry().get("LAST_DAY_HIT");
        String currentDay = Integer.toString(Utils.getDayOfYear());

        if (lastDay == null || !currentDay.equals(lastDay)) {
            LogManager.d(TAG, "First day hit");

            ctx.getSystemRegistry().set("LAST_DAY_HIT", currentDay);
            ctx.setFirstDayHit(true);
        } else {
            ctx.setFirstDayHit(false);
        }
    }

    /**
     * Same pattern as the day check, applied to the month number.
     */
    private void setFirstMonthHit(AgentContext ctx) {
        String lastMonth = ctx.getSystemRegistry().get("LAST_MONTH_HIT");
        String currentMonth = Integer.toString(Utils.getMonthOfYear());

        if (lastMonth == null || !currentMonth.equals(lastMonth)) {
            LogManager.d(TAG, "First month hit");

            ctx.getSystemRegistry().set("LAST_MONTH_HIT", currentMonth);
            ctx.setFirstMonthHit(true);
        } else {
            ctx.setFirstMonthHit(false);
        }
    }

    /**
     * Same pattern as the day check, applied to the week-of-year number.
     */
    private void setFirstWeekHit(AgentContext ctx) {
        String lastWeek = ctx.getSystemRegistry().get("LAST_WEEK_HIT");
        String currentWeek = Integer.toString(Utils.getWeekOfYear());

        if (lastWeek == null || !currentWeek.equals(lastWeek)) {
            LogManager.d(TAG, "First week hit");

            ctx.getSystemRegistry().set("LAST_WEEK_HIT", currentWeek);
            ctx.setFirstWeekHit(true);
        } else {
            ctx.setFirstWeekHit(false);
        }
    }

    /**
     * Sets no flag of its own. On a new year it clears the day, week and month keys so the later
     * checks see null. Without this, day 45 stored in one year would match day 45 of the next and
     * wrongly report no first day hit.
     */
    private void setFirstYearHit(AgentContext ctx) {
        String lastYear = ctx.getSystemRegistry().get("LAST_YEAR_HIT");
        String currentYear = Integer.toString(Utils.getYear());

        if (lastYear == null || !currentYear.equals(lastYear)) {
            LogManager.d(TAG, "First year hit");

            ctx.getSystemRegistry().set("LAST_YEAR_HIT", currentYear);

            ctx.getSystemRegistry().set("LAST_DAY_HIT", null);
            ctx.getSystemRegistry().set("LAST_WEEK_HIT", null);
            ctx.getSystemRegistry().set("LAST_MONTH_HIT", null);
        }
    }

    /**
     * Command.execute calls this even when opt-out skips sendCall, so the marker is written either
     * way. If sendCall throws, this step is not reached.
     */
    @Override
    protected void afterSendCall(AgentContext ctx) {
        // Marks the session as open until StopSessionCommand clears it. Its presence at the next
        // start is what setCrash turns into a Crash.
        ctx.getSystemRegistry().set("CRASH", ctx.getSessionId());
        ctx.getSystemRegistry().set("CRASHTS",
                Long.toString(ctx.getSessionStartTimestamp()));
    }

    @Override
    protected void beforeSendCall(AgentContext ctx) {
        String sessionId = Utils.getRandomSessionId();
        ctx.setSessionId(sessionId);

        ctx.setStartTimestamp(Utils.getTimestamp());

        // set last pageview to default values at start of visit
        ctx.setLastPageView(new PageViewRequest("start", "start", "start"));
        // The default "start" page view takes the session start timestamp as its time.
        ctx.setLastPageViewTimestamp(ctx.getSessionStartTimestamp());

        setCrash(ctx);
        // Must run before the day, week and month checks, because it nulls their registry keys.
        setFirstYearHit(ctx);
        setFirstDayHit(ctx);
        setFirstWeekHit(ctx);
        setFirstMonthHit(ctx);
    }

    @Override
    protected boolean isExecutable(AgentContext ctx) {
        return true;
    }

    @Override
    public void sendCall(AgentContext ctx)
            throws EndpointNotInitializedException, UnknownProtocolException {
        StartSessionCall call = new StartSessionCall(ctx, mRequest);
        call.execute();
    }
}
