/*
 * Persists the current session's start, last-seen end time, end type and id through a DiskCache,
 * so that a session whose end event never went out can be reported on the next launch.
 * Construction reads the cached Session, or a default one already marked as reported, and sends
 * its end event at once if it is unreported. startWatchingForMissingSessionEnd writes fresh data
 * marked unreported and starts a timer that stamps the current time every five minutes.
 * stopWatchingForSessionEnd cancels the timer and marks the session reported. Each write locks the
 * shared Session object and rewrites the whole cache entry.
 */
package com.telvator.bfglib.bfgreporting

import com.telvator.bfglib.bfgutils.bfgAppUtils
import com.telvator.bfglib.bfgutils.bfgLog
import com.telvator.bfglib.cache.DiskCache
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * SessionEndEventRecovery is a helper class that will detect if the SessionEnd event
 * of the previous session was not reported and will send the event.
 */
class SessionEndEventRecovery(val cache: DiskCache<Session> = DiskCache<Session>("sessionCache",
    Session::class.java)) {
    private val tag = javaClass.simpleName
    private val missingSessionEndHeartbeatPeriodMs: Long = 5 * 60 * 1000 // 5 minutes in milliseconds

    private val heartbeatTimerThreadName = "SessionEndHeartbeatTimer"
    private val nullSessionEndType = "null"
    private val noSessionId = ""


    /**
     * Daemon timer, so it never keeps the process alive. A cancelled java.util.Timer cannot
     * schedule again, so start should not follow stop on the same instance.
     */
    private var missingSessionEndHeartbeatTimer : Timer = Timer(heartbeatTimerThreadName, true)

    /**
     * The default is marked reported, so a first launch with an empty cache sends nothing from
     * init.
     */
    var session: Session? = cache.readFromDisk() ?: Session(0L, 0L, nullSessionEndType, noSessionId, true)

    /**
     * Runs after the property initializers above, so session is already loaded when recovery
     * checks it.
     */
    init {
        recoverMissedSessionEndEvent()
    }

    fun startWatchingForMissingSessionEnd(sessionStartDate: Long, sessionEndedType : String?, sessionId : String) {
        bfgLog.debug(tag, "Started watching for SessionEnd")

        // A null end type is stored as the string "null", because the JSON adapter rejects null
        // strings.
        saveInitialSessionData(sessionStartDate, sessionEndedType ?: nullSessionEndType, sessionId)
        startHeartbeatTimer()
    }

    fun stopWatchingForSessionEnd() {
        bfgLog.debug(tag, "Stopped watching for SessionEnd")

        stopHeartbeatTimer()
        markSessionEndAsReported()
    }

    private fun recoverMissedSessionEndEvent() {
        if (!sessionEndEventWasReported()) {
            bfgLog.d(tag, "Recovering missing SessionEnd event")

            session?.let { session ->
                bfgReporting.sharedInstance().sendSessionEnd(session.sessionStart, session.sessionEnd, session.sessionEndType, session.sessionId)
            }

            // Called only on the recovery path, whether or not a session was available to send.
            bfgAppUtils.firstLaunchSessionEnded()
        }
    }

    private fun startHeartbeatTimer() {
        // The first tick comes after one full period. For example, a session killed twelve minutes
        // in keeps an end time of start plus ten minutes.
        missingSessionEndHeartbeatTimer.schedule(heartbeatTimerTask, missingSessionEndHeartbeatPeriodMs, missingSessionEndHeartbeatPeriodMs)
    }

    private fun stopHeartbeatTimer() {
        missingSessionEndHeartbeatTimer.cancel()
    }

    private val heartbeatTimerTask: TimerTask = object : TimerTask() {
        override fun run() {
            updateSessionEndDate(Date().time)
        }
    }

    /**
     * SESSION CACHE DATA ACCESS HELPER FUNCTIONS
     */
    fun saveInitialSessionData(sessionStartDate : Long, sessionEndedType : String, sessionId: String) {
        session?.let { session ->
            synchronized(session) {
                session.sessionStart = sessionStartDate
                // End starts equal to start, so a session lost before the first tick reports zero
                // length.
                session.sessionEnd = sessionStartDate
                session.sessionEndType = sessionEndedType
                session.sessionId = sessionId
                session.eventReported = false

                cache.writeToDisk(session)
            }
        }
    }

    fun updateSessionEndDate(sessionEndDate: Long) {
        session?.let { session ->
            synchronized(session) {
                session.sessionEnd = sessionEndDate

                cache.writeToDisk(session)
            }
        }
    }

    fun markSessionEndAsReported() {
        session?.let { session ->
            synchronized(session) {
                session.eventReported = true

                cache.writeToDisk(session)
            }
        }
    }

    /**
     * If there is no session, we will assume that the event was already reported.
     */
   fun sessionEndEventWasReported() : Boolean =
       session?.eventReported ?: true
}
