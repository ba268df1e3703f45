/*
 * Collects runtime statistics about chat clients and exposes them through one JMX MBean. The
 * statistics cover query timings, connect and disconnect outcomes, incoming and outgoing events,
 * calls and picture-store actions. Callers report through recordQuery and the on* hooks. Each hook
 * updates global keyed counters or timers and the client's RecordClient in the ClientRegistry. It
 * may then send a client notification when the client matches the configured filter, and it may
 * write a periodic log dump. Getters and list methods rebuild their figures on demand by walking
 * the registry under its lock. The single instance reads its settings from logger tags when the
 * class loads, and nothing is recorded while it is disabled.
 */
package com.zalrelix.eim.dev;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.commonutil.dev.ILogger;
import com.zalrelix.commonutil.dev.LoggerEx;
import com.zalrelix.commonutil.lang.date.DateFormatUtil;
import com.zalrelix.eim.IClientListener;
import com.zalrelix.eim.model.EIMClientIdent;
import com.zalrelix.eim.model.EIMFactoryClient;
import com.zalrelix.eim.model.event.Action;
import com.zalrelix.eim.model.event.BaseEvent;
import com.zalrelix.eim.model.event.Event;

import java.lang.management.ManagementFactory;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.management.AttributeChangeNotification;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

/**
 * Statistics gathering and dumping facility for EIM clients.
 */
public final class EIMMonitor extends NotificationBroadcasterSupport implements EIMMonitorMBean {
   /**
    * Name of the logger, which also names the property set that EIMLogger.createProperties loads
    * for it.
    */
   private static final String loggerName = "EIMMon";
   private static final String tagMain = "Main";
   private static final String tagPeriodic = "Periodic";
   private static final String tagNotifyClient = "NotifyClient";
   private static final String tagNotifyAttribute = "NotifyAtt";

   /**
    * Besides logging, this logger's tags supply every setting the constructor reads through
    * getTag.
    */
   private static final ILogger logger = new LoggerEx(loggerName, new String[] { tagMain, tagPeriodic,
         tagNotifyClient, tagNotifyAttribute }, EIMLogger.createProperties(loggerName));
   /**
    * Evaluated once when the class loads and held in a final field, so the periodic-dump choice
    * made here stays fixed for the life of the process.
    */
   private static final boolean periodicLogging = logger.canLogInfo(tagPeriodic);

   /** should be at least 30 seconds when enabled */
   private static final int minDumpDelta = 30 * 1000;
   /**
    * Floor that setParamCountNotifyQueryFail applies to any non-zero value.
    */
   private static final int minNotifyFailCount = 20;
   /**
    * Upper bound that ClientRegistry.setHistorySize accepts; values outside 1..maxHistorySize are
    * replaced by 10.
    */
   private static final int maxHistorySize = 100;
   /**
    * Type string carried by client notifications, and advertised as such in getNotificationInfo.
    */
   private static final String notificationType = "EIMClient";
   /**
    * SimpleDateFormat keeps mutable parse state, so parseDate locks on this shared instance before
    * each parse.
    */
   private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

   /**
    * Static initializers run in textual order, so this eager instance must stay below logger,
    * periodicLogging and dateFormat, which the constructor and its calls use.
    */
   private static final EIMMonitor instance = new EIMMonitor();

   /**
    * Master switch checked at the top of every recording hook; while false, events are dropped,
    * not queued.
    */
   private boolean enabled = false;
   /**
    * Minimum milliseconds between periodic dumps; 0 turns periodic dumps off.
    */
   private int timeDeltaDump;
   /**
    * Number of additional failed queries, beyond the last notified count, that triggers an
    * attribute-change notification; 0 turns these notifications off.
    */
   private int countNotifyQueryFail;
   /** whether the mbean got registered */
   private final boolean registered;

   /**
    * Sequence numbers handed to JMX notifications start at 1 and are drawn through nextSequence.
    */
   private long notificationSequence = 1L;
   /**
    * Set only when the instance was enabled at construction; when registration did not happen,
    * registered is false and this name is never put into a notification.
    */
   private ObjectName objectName = null;

   /**
    * Query durations keyed by query name, kept separately for successful and failed queries.
    */
   private final KeyedTimeStats querySuccess = new KeyedTimeStats(0);
   private final KeyedTimeStats queryFail = new KeyedTimeStats(0);
   /**
    * Event counts keyed by a name built from the event class; outgoing events are Actions and
    * incoming ones are other BaseEvents.
    */
   private final KeyedCounter eventOutCount = new KeyedCounter(0);
   private final KeyedCounter eventInCount = new KeyedCounter(0);
   /**
    * Failure and disconnect counts keyed by the cause class name or the close-reason name.
    */
   private final KeyedCounter connectFailByReason = new KeyedCounter(0);
   private final KeyedCounter disconnectByReason = new KeyedCounter(0);
   /**
    * Call durations keyed by call name, with "Unknown???" used for a null name.
    */
   private final KeyedTimeStats callCount = new KeyedTimeStats(0);
   /**
    * Picture-store durations and byte totals, both keyed by action name.
    */
   private final KeyedTimeStats pictureStoreActions = new KeyedTimeStats(0);
   private final KeyedCounter pictureStoreData = new KeyedCounter(0);
   /**
    * Per-client history and counters, which are the source for all connection and current-client
    * figures.
    */
   private final ClientRegistry clients = new ClientRegistry();
   /** for default filter */
   private final Map<String, FilterIdent> filterCache = new HashMap(0);

   /**
    * Moment of the last markStart, at construction or reset, reported by getTimeStart and at the
    * head of every dump.
    */
   private Date startTime;
   /**
    * queryFail count at the last failure notification. markStart seeds it with
    * countNotifyQueryFail, so with the default 100 the first notification fires at the 201st
    * failure.
    */
   private long lastFailCount = 0;
   /**
    * Reference time for logPeriodicDump, moved forward to the dump time after each dump.
    */
   private long startMillis;
   /** client specific notification */
   private volatile FilterIdent clientFilter = null;

   /**
    * The order matters here. enabled is read first, the setters apply their floors, and the filter
    * is parsed. The MBean is registered only when enabled. markStart runs last because it copies
    * the countNotifyQueryFail that was just set.
    */
   private EIMMonitor() {
      // load the properties
      enabled = logger.getTag("Enabled", false);

      // The default is 30 minutes; the setter raises non-zero values below 30 seconds to 30
      // seconds.
      setParamTimeDeltaDump(logger.getTag("TimeDeltaDump", 30 * 60 * 1000));
      setParamCountNotifyQueryFail(logger.getTag("CountNotifyQueryFail", 100));
      setParamCountMaxConnectHistory(logger.getTag("CountMaxConnectHistory", 10));
      parseFilterSpec(logger.getTag("PatternNotifyClientDef", null));
      setParamMeasureCallForAccount(logger.getTag("MeasureCallForAccount", false));

      // instrument with the MBean if enabled
      boolean registrationSuccess = false;

      // Registration happens only here, so calling enableStatistic later turns on recording and
      // logging but not JMX notifications.
      if (enabled) {
         try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            // The fixed object name allows one registration per MBean server; a failed
            // registration lands in the catch below and leaves registered false.
            this.objectName = ObjectName.getInstance("com.zalrelix.eim.dev:type=EIMMonitor");

            // Registering this object makes its getters and operations visible as MBean attributes
            // and operations, through the EIMMonitorMBean interface.
            server.registerMBean(this, objectName);
            registrationSuccess = true;
         } catch (Throwable t) {
            // Ah well. Log the error but do not take the system down
            logger.traceWarn(tagMain, t);
         }
      }

      // Final after construction; notification code tests it instead of objectName.
      this.registered = registrationSuccess;
      markStart();
   }

   public boolean isEnabled() {
      return enabled;
   }

   /**
    * Renders the last reset time with milliseconds and time zone, unlike the second-precision
    * format that parseDate accepts.
    */
   public String getTimeStart() {
      return DateFormatUtil.formatDate(startTime, "dd.MM.yyyy HH:mm:ss:SSS z");
   }

   public int getParamTimeDeltaDump() {
      return timeDeltaDump;
   }

   public void setParamTimeDeltaDump(int value) {
      // Any value from 1 to 29999, and any negative value, becomes 30000. For example, 5000
      // becomes 30000, while 0 is kept and disables periodic dumps.
      if (value < minDumpDelta && value != 0) {
         logger.traceWarn(tagMain, "Delta time for dump is low than " + minDumpDelta + ": " + value);
         value = minDumpDelta;
      }

      this.timeDeltaDump = value;
   }

   public int getParamCountNotifyQueryFail() {
      return countNotifyQueryFail;
   }

   public void setParamCountNotifyQueryFail(int value) {
      // Non-zero values below 20 are raised to 20. For example, 5 becomes 20, while 0 is kept and
      // disables failure notifications.
      if (value < minNotifyFailCount && value != 0) {
         logger.traceWarn(tagMain,
               "Count of notify for failed queries is low than " + minNotifyFailCount + ": " + value);
         value = minNotifyFailCount;
      }

      this.countNotifyQueryFail = value;
   }

   /**
    * The registry validates the size and trims the histories of existing clients as well.
    */
   public void setParamCountMaxConnectHistory(int value) {
      this.clients.setHistorySize(value);
   }

   public int getParamCountMaxConnectHistory() {
      return clients.getHistorySize();
   }

   /**
    * Controls whether call details appear in client descriptions, and whether records created from
    * now on keep a per-call counter. Existing records keep what they had at creation.
    */
   public void setParamMeasureCallForAccount(boolean value) {
      clients.setDetailedHistory(value);
   }

   public boolean isParamMeasureCallForAccount() {
      return clients.isDetailedHistory();
   }

   /**
    * Replaces the whole filter in one volatile write. When all three parts are empty, createFilter
    * yields null and no client notifications are sent.
    */
   public void setParamFilterClientNotify(String prefix, String service, String user) {
      this.clientFilter = createFilter(prefix, service, user);
   }

   /**
    * Accepts "prefix/service/owner", each part a regular expression, with trailing parts optional.
    * For example, "abc/ICQ" sets prefix abc and service ICQ. String.split drops trailing empty
    * parts, so "/" yields zero items and is rejected with a warning. When the spec is rejected,
    * the current filter stays as it was.
    */
   private void parseFilterSpec(String defn) {
      if (null == defn || defn.length() <= 0) {
         setParamFilterClientNotify(null, null, null);
         return;
      }

      String[] items = defn.split("/");

      if (items.length == 3) {
         setParamFilterClientNotify(items[0], items[1], items[2]);
      } else if (items.length == 2) {
         setParamFilterClientNotify(items[0], items[1], null);
      } else if (items.length == 1) {
         setParamFilterClientNotify(items[0], null, null);
      } else {
         logger.traceWarn(tagMain, "Invalid filter " + defn);
      }
   }

   /**
    * Successful query count since the last reset, read from the total Record of querySuccess.
    */
   public long getCountQuerySuccess() {
      return querySuccess.getCount();
   }

   /**
    * Mean duration in milliseconds across all failed queries, or 0 when there were none.
    */
   public float getTimeAverageQueryFail() {
      return queryFail.getAverage();
   }

   public float getTimeAverageQuerySuccess() {
      return querySuccess.getAverage();
   }

   public long getCountQueryFail() {
      return queryFail.getCount();
   }

   /**
    * Sums the per-client connect-success counters over all records; the sum falls back to 0 after
    * resetStatistic clears the registry.
    */
   public long getCountConnectionSuccess() {
      return clients.countMatching(null, ClientRegistry.TYPE_CONNECT_SUCCESS);
   }

   public long getCountConnectionFail() {
      return clients.countMatching(null, ClientRegistry.TYPE_CONNECT_FAIL);
   }

   public long getCountDisconnectionPurpose() {
      return clients.countMatching(null, ClientRegistry.TYPE_DISCONNECT_PURPOSE);
   }

   public long getCountDisconnectionError() {
      return clients.countMatching(null, ClientRegistry.TYPE_DISCONNECT_ERROR);
   }

   /**
    * Counts clients whose newest history entry is a successful connect.
    */
   public long getCountClientCurrent() {
      return clients.countMatching(null, ClientRegistry.TYPE_CURRENT);
   }

   /**
    * The service name becomes a regular expression that must match the whole service name of a
    * client, and the filter for it is cached in filterCache.
    */
   private long countByService(String name) {
      FilterIdent filter = createFilter(null, name, null);
      return clients.countMatching(filter, ClientRegistry.TYPE_CURRENT);
   }

   public long getCountClientCurrentAim() {
      return countByService("AIM");
   }

   public long getCountClientCurrentFacebook() {
      return countByService("FACEBOOK");
   }

   public long getCountClientCurrentGtalk() {
      return countByService("GTALK");
   }

   public long getCountClientCurrentIChat() {
      return countByService("ICHAT");
   }

   public long getCountClientCurrentIcq() {
      return countByService("ICQ");
   }

   public long getCountClientCurrentMsn() {
      return countByService("MSN");
   }

   public long getCountClientCurrentMySpace() {
      return countByService("MYSPACE");
   }

   public long getCountClientCurrentXmpp() {
      return countByService("XMPP");
   }

   public long getCountClientCurrentYim() {
      return countByService("YIM");
   }

   /**
    * Event totals are summed from the per-client records, not from the keyed eventOutCount and
    * eventInCount.
    */
   public long getCountEventOut() {
      return clients.countMatching(null, ClientRegistry.TYPE_EVENT_OUT);
   }

   public long getCountEventIn() {
      return clients.countMatching(null, ClientRegistry.TYPE_EVENT_IN);
   }

   /**
    * Each matching client maps to its full description: status, counters and retained history.
    */
   public Map<String, String> getListClient(String prefix, String service, String owner) {
      FilterIdent filter = createFilter(prefix, service, owner);
      return clients.listMatching(filter, ClientRegistry.TYPE_CLIENT_LIST);
   }

   /**
    * Accepts only "dd.MM.yyyy HH:mm:ss". A null or empty string, or an unparsable one, is reported
    * as IllegalArgumentException, with the ParseException as its cause.
    */
   private static final Date parseDate(String value) {
      if (null == value || value.length() <= 0) {
         throw new IllegalArgumentException("Incorrect date: " + value);
      }

      try {
         synchronized (dateFormat) {
            return dateFormat.parse(value);
         }
      } catch (ParseException e) {
         throw new IllegalArgumentException(e);
      }
   }

   /**
    * Both bounds are exclusive and start must be strictly earlier than end. A client is listed
    * only when every retained history entry falls inside the range.
    */
   public Map<String, String> getListClientInTimeRange(String start, String end) {
      Date dateStart = parseDate(start);
      Date dateEnd = parseDate(end);

      if (false == dateStart.before(dateEnd)) {
         throw new IllegalArgumentException("Start date should be before end date");
      }

      return clients.listInRange(null, dateStart, dateEnd);
   }

   /**
    * Values read "<count> at <times>", with the successful connect times of the retained history
    * listed newest first.
    */
   public Map<String, String> getListClientConnectionSuccess(String prefix, String service, String owner) {
      FilterIdent filter = createFilter(prefix, service, owner);
      return clients.listMatching(filter, ClientRegistry.TYPE_CONNECT_SUCCESS);
   }

   /**
    * Like the success list, but each time is shown with its status text, which includes the
    * failure cause name.
    */
   public Map<String, String> getListClientConnectionFail(String prefix, String service, String owner) {
      FilterIdent filter = createFilter(prefix, service, owner);
      return clients.listMatching(filter, ClientRegistry.TYPE_CONNECT_FAIL);
   }

   public Map<String, String> getListClientDisconnectionError(String prefix, String service, String owner) {
      FilterIdent filter = createFilter(prefix, service, owner);
      return clients.listMatching(filter, ClientRegistry.TYPE_DISCONNECT_ERROR);
   }

   public Map<String, String> getListClientCurrent(String prefix, String service, String owner) {
      FilterIdent filter = createFilter(prefix, service, owner);
      return clients.listMatching(filter, ClientRegistry.TYPE_CURRENT);
   }

   /**
    * The name is matched as a regular expression against the whole cause name; a null or empty
    * name lists every cause.
    */
   public Map<String, Long> getListCountConnectionFailByReason(String name) {
      NameFilter filter = createNameFilter(name);
      return connectFailByReason.listMatching(filter);
   }

   public Map<String, Long> getListCountDisconnectionByReason(String name) {
      NameFilter filter = createNameFilter(name);
      return disconnectByReason.listMatching(filter);
   }

   /**
    * Values are Record.format strings: count, total, average, min and max in milliseconds.
    */
   public Map<String, String> getListCountCall(String name) {
      NameFilter filter = createNameFilter(name);
      return callCount.listMatching(filter);
   }

   public Map<String, String> getListActionPictureStore(String name) {
      NameFilter filter = createNameFilter(name);
      return pictureStoreActions.listMatching(filter);
   }

   /**
    * Values are total bytes per action, and only calls that passed a non-negative dataSize add to
    * them.
    */
   public Map<String, Long> getListCountDataPictureStore(String name) {
      NameFilter filter = createNameFilter(name);
      return pictureStoreData.listMatching(filter);
   }

   public Map<String, Long> getListEventOut(String name) {
      return eventOutCount.listMatching(createNameFilter(name));
   }

   public Map<String, Long> getListEventIn(String name) {
      return eventInCount.listMatching(createNameFilter(name));
   }

   public Map<String, String> getListQuerySuccess(String name) {
      return querySuccess.listMatching(createNameFilter(name));
   }

   public Map<String, String> getListQueryFail(String name) {
      return queryFail.listMatching(createNameFilter(name));
   }

   /**
    * Writes the detailed statistics at warn level, and only if that level is enabled for the Main
    * tag.
    */
   public void dumpStatistic() {
      if (logger.canLogWarn(tagMain)) {
         logger.traceWarn(tagMain, formatStatistic(true));
      }
   }

   /**
    * Recording starts with the next call; counts gathered before the switch was turned off are
    * kept.
    */
   public void enableStatistic() {
      this.enabled = true;
   }

   public void disableStatistic() {
      this.enabled = false;
   }

   /**
    * Resets the failure-notification baseline, the start time and the periodic-dump reference
    * together.
    */
   private void markStart() {
      lastFailCount = countNotifyQueryFail;
      startTime = new Date();
      startMillis = startTime.getTime();
   }

   /**
    * Dumps first so that the figures being discarded reach the log. filterCache and the parameters
    * are left untouched.
    */
   public void resetStatistic() {
      dumpStatistic();
      querySuccess.reset();
      queryFail.reset();
      connectFailByReason.reset();
      disconnectByReason.reset();
      eventOutCount.reset();
      eventInCount.reset();
      callCount.reset();
      pictureStoreActions.reset();
      pictureStoreData.reset();
      clients.clear();
      markStart();
   }

   /**
    * Dumps when more than timeDeltaDump ms have passed since startMillis. For example, with
    * 1800000 and a baseline at time T, the first hook called after T+1800000 dumps and moves the
    * baseline to that moment.
    */
   private void logPeriodicDump() {
      if (enabled && periodicLogging) {
         if (timeDeltaDump > 0) {
            long now = System.currentTimeMillis();

            if (now > startMillis + timeDeltaDump) {
               logger.traceInfo(tagPeriodic, "===== " + formatStatistic(true));
               startMillis = now;
            }
         }
      }
   }

   /**
    * The JMX notification carries "ident: message" as its text and is sent only when the MBean got
    * registered; the warn log entry is written whenever recording is enabled.
    */
   private void notifyClient(EIMClientIdent ident, String message) {
      if (enabled) {
         String logged = ident + ": " + message;

         if (registered) {
            Notification n = new Notification(notificationType, objectName, nextSequence(),
                  System.currentTimeMillis(), logged);
            sendNotification(n);
         }

         // always log these
         logger.traceWarn(tagNotifyClient, logged);
      }
   }

   /**
    * Without a message the text defaults to "<attribute> changed". Details, when given, ride along
    * as user data and are appended to the log line.
    */
   private void notifyAttributeChange(String message, String details, String attribute, long oldValue,
         long newValue) {
      if (enabled) {
         if (registered) {
            Notification n = new AttributeChangeNotification(objectName, nextSequence(),
                  System.currentTimeMillis(), (null != message ? message : attribute + " changed"), attribute,
                  "long", oldValue, newValue);

            if (null != details) {
               n.setUserData(details);
            }

            sendNotification(n);
         }

         // always log these
         logger.traceWarn(tagNotifyAttribute,
               attribute + " changed " + oldValue + "->" + newValue + (null != details ? ": " + details : ""));
      }
   }

   /**
    * Synchronized so that notifications sent from different threads never share a sequence number.
    */
   private synchronized long nextSequence() {
      return notificationSequence++;
   }

   @Override
   public MBeanNotificationInfo[] getNotificationInfo() {
      // Declares the two notification kinds this MBean emits: standard attribute changes and
      // client state changes of notificationType.
      MBeanNotificationInfo[] infos = new MBeanNotificationInfo[2];
      {
         infos[0] = new MBeanNotificationInfo(new String[] { AttributeChangeNotification.ATTRIBUTE_CHANGE },
               AttributeChangeNotification.class.getName(), "An attribute was changed");
         infos[1] = new MBeanNotificationInfo(new String[] { notificationType },
               "LogNotification", "An EIM client state change");
      }
      return infos;
   }

   /**
    * Records the duration under the query name. On failure it may notify listeners, and it may
    * also trigger a periodic dump.
    */
   public void recordQuery(String name, boolean success, long durationMS) {
      if (enabled) {
         if (success) {
            querySuccess.record(name, durationMS);
         } else {
            queryFail.record(name, durationMS);

            // count and send notifications if needed
            if (countNotifyQueryFail > 0) {
               // The lock makes reading the count, comparing it and advancing lastFailCount one
               // step, so two threads cannot send the same notification twice.
               synchronized (this) {
                  long now = queryFail.getCount();

                  // For example, with a threshold of 100 and a baseline of 100, the 201st failure
                  // sends a notification of 100->201 and moves the baseline to 201; the next one
                  // fires at 302.
                  if (now > lastFailCount + countNotifyQueryFail) {
                     notifyAttributeChange(null, queryFail.describeEntries(), "countQueryFail", lastFailCount, now);
                     lastFailCount = now;
                  }
               }
            }
         }

         if (periodicLogging) {
            // dump periodically
            logPeriodicDump();
         }
      }
   }

   /**
    * Reads the volatile filter once, so a concurrent replacement cannot swap it midway through the
    * match.
    */
   private boolean matchesFilter(EIMClientIdent ident) {
      if (enabled) {
         FilterIdent filter = clientFilter;
         return null != filter && filter.matchesClient(ident);
      }
      return false;
   }

   /**
    * Creates the client record on first sight and appends a Success entry, which makes the client
    * count as current.
    */
   public void onConnect(EIMClientIdent ident) {
      if (enabled) {
         clients.recordConnect(ident);

         if (matchesFilter(ident))
            notifyClient(ident, "Connect");

         if (periodicLogging) {
            // dump periodically
            logPeriodicDump();
         }
      }
   }

   public void onConnectFail(EIMClientIdent ident, Throwable cause) {
      if (enabled) {
         // A null cause is recorded as "Unknown!". The name is interned, so equal names share one
         // String used as both history text and counter key.
         String causeName = (null != cause ? DbgEx.toString(cause.getClass(), 1).intern() : "Unknown!");
         clients.recordConnectFail(ident, causeName);
         connectFailByReason.increment(causeName);

         if (matchesFilter(ident))
            notifyClient(ident, "Connect Fail " + causeName);

         if (periodicLogging) {
            // dump periodically
            logPeriodicDump();
         }
      }
   }

   /**
    * reason must not be null, because its enum name is taken at once; the name decides between an
    * on-purpose and an error disconnect.
    */
   public void onDisconnect(EIMClientIdent ident, IClientListener.ReasonClose reason) {
      if (enabled) {
         String reasonName = reason.name();

         clients.recordDisconnect(ident, reasonName);
         disconnectByReason.increment(reasonName);

         if (matchesFilter(ident))
            notifyClient(ident, "Disconnect " + reasonName);

         if (periodicLogging) {
            // dump periodically
            logPeriodicDump();
         }
      }
   }

   /**
    * The Action check comes first, so an event that is an Action is counted as outgoing even if it
    * is also a BaseEvent. A null event or any other type is logged and dropped before any counter
    * changes.
    */
   public void onEvent(EIMClientIdent ident, Event event) {
      if (enabled) {
         String eventName = (null != event ? DbgEx.toString(event.getClass(), 1).intern() : null);
         boolean outgoing;

         if (event instanceof Action) {
            eventOutCount.increment(eventName);
            outgoing = true;
         } else if (event instanceof BaseEvent) {
            eventInCount.increment(eventName);
            outgoing = false;
         } else {
            logger.traceWarn(tagMain, "Unknown event for " + ident + ": " + event);
            return;
         }

         // The notification uses the event's own string form, while the counters use the
         // class-based name.
         if (matchesFilter(ident))
            notifyClient(ident, (outgoing ? "Out" : "In") + " " + event);

         clients.recordEvent(ident, eventName, outgoing);

         // dump periodically
         if (periodicLogging) {
            logPeriodicDump();
         }
      }
   }

   public void onEventOut(EIMClientIdent ident, Action event) {
      onEvent(ident, event);
   }

   public void onEventIn(EIMClientIdent ident, BaseEvent event) {
      onEvent(ident, event);
   }

   /**
    * A null name is replaced so that it can serve as a map key and in messages. The description is
    * only used in the notification text.
    */
   public void onCall(EIMClientIdent ident, String name, String description, long durationMS) {
      if (enabled) {
         if (null == name) {
            name = "Unknown???";
         }

         callCount.record(name, durationMS);

         if (matchesFilter(ident))
            notifyClient(ident, name + " " + description);

         clients.recordCall(ident, name);

         if (periodicLogging) {
            // dump periodically
            logPeriodicDump();
         }
      }
   }

   public void onPictureStore(EIMClientIdent ident, String name, boolean isOwner, String description,
         long durationMS, int dataSize) {
      if (enabled) {
         if (null == name) {
            name = "Unknown???";
         }

         pictureStoreActions.record(name, durationMS);

         // A negative dataSize means the size is unknown: the action is still timed, but no bytes
         // are added.
         if (dataSize >= 0) {
            pictureStoreData.add(name, dataSize);
         }

         if (matchesFilter(ident))
            notifyClient(ident, name + (isOwner ? "owner" : "contact") + " " + description + " size=" + dataSize);

         clients.recordPictureStore(ident, name);

         if (periodicLogging) {
            // dump periodically
            logPeriodicDump();
         }
      }
   }

   /**
    * Builds the text shared by the dumps and toString. The registry lock is held across the
    * per-service counts so that they come from one consistent view; the registry's synchronized
    * methods re-enter the same monitor.
    */
   private String formatStatistic(boolean detailed) {
      StringBuilder result = new StringBuilder(1024);
      result.append("Start time ").append(getTimeStart());
      result.append("\nQuerySuccess ").append(querySuccess);
      result.append("\nQueryFail ").append(queryFail);
      result.append("\nDisconnection by reason: ").append(disconnectByReason);
      result.append("\nConnection fail by reason: ").append(connectFailByReason);
      result.append("\nOutput events: ").append(eventOutCount);
      result.append("\nInput events: ").append(eventInCount);
      result.append("\nCall actions: ").append(callCount);
      result.append("\nPicture store actions: ").append(pictureStoreActions);
      result.append("\nPicture store data: ").append(pictureStoreData);

      synchronized (clients) {
         result.append("\nCurrent Connected:\n\tTotal\t").append(getCountClientCurrent()).append('\n');

         result.append("By service").append('\n');

         // The service names come from EIMFactoryClient, and each is used as a service regex for
         // countByService.
         String[] list = EIMFactoryClient.getListService();

         for (int i = 0; i < list.length; i++) {
            String name = list[i];
            result.append('\t').append(name).append('\t');
            result.append(countByService(name));

            if (i < list.length - 1) {
               result.append('\n');
            }
         }

         // The detailed form lists every client record; the short form lists only clients that
         // have error disconnections.
         if (detailed) {
            result.append(clients.describe("\nDetailed clients: ", 0));
         } else {
            result.append(DbgEx.toString("Disconnections with error",
                  getListClientDisconnectionError(null, null, null), 0));
         }
      }

      return result.toString();
   }

   @Override
   public String toString() {
      // Non-detailed statistics when enabled; the statistics text is not built at all while
      // disabled.
      return (enabled ? formatStatistic(false) : "Disabled");
   }

   /**
    * Returns the instance created during class initialization.
    */
   public static synchronized EIMMonitor getInstance() {
      return instance;
   }

   /*-------------------*
    | Private Utilities |
    *-------------------*/

   private FilterIdent createFilter(String prefix, String service, String owner) {
      // A prefix or owner forces a new filter. A service alone reuses a cached filter. All parts
      // empty gives null, which the registry treats as matching every client. The cache is never
      // cleared and gains one entry for each distinct service string.
      FilterIdent filter = null;

      if ((null != prefix && prefix.length() > 0) || (null != owner && owner.length() > 0)) {
         filter = new FilterIdent(prefix, service, owner);
      } else if (null != service && service.length() > 0) {
         // cache the filters that match on service only
         synchronized (filterCache) {
            filter = filterCache.get(service);

            if (null == filter) {
               filter = new FilterIdent(null, service, null);
               filterCache.put(service, filter);
            }
         }
      }

      return filter;
   }

   private NameFilter createNameFilter(String defn) {
      // Null for an empty definition, which the keyed lists treat as matching every key.
      return (null != defn && defn.length() > 0 ? new NameFilter(defn) : null);
   }

   /**
    * Insertion-ordered maps make listings follow the order in which keys or clients were first
    * seen.
    */
   private static final <K, E> Map<K, E> newLinkedMap(int initialSize) {
      return new LinkedHashMap<K, E>(initialSize);
   }

   /**
    * Wall-clock time that stamps each TimedValue.
    */
   private static final long now() {
      return System.currentTimeMillis();
   }

   /**
    * Same millisecond and time-zone format as getTimeStart, used for history timestamps.
    */
   private static final String formatDate(Date instant) {
      return DateFormatUtil.formatDate(instant, "dd.MM.yyyy HH:mm:ss:SSS z");
   }

   private static final String formatTime(long timestamp) {
      return formatDate(new Date(timestamp));
   }

   /*-----------------------*
    | Helper type Filtering |
    *-----------------------*/

   private static abstract class Filter<K> {
      /**
       * A null or empty pattern, or the literal text "String", compiles to null, which means match
       * anything.
       */
      protected static final Pattern compilePattern(String pattern) {
         return (null != pattern && pattern.length() > 0 && false == pattern.equals("String") ? Pattern
               .compile(pattern) : null);
      }

      /**
       * Uses full-string matching, so "IC" does not match "ICQ" but "IC.*" does; a null pattern
       * accepts every value.
       */
      protected static final boolean matchesPattern(Pattern pattern, String value) {
         return (null == pattern || pattern.matcher(value).matches());
      }

      public abstract boolean matches(K obj);
   }

   /**
    * Matches counter keys by name; counter keys reach it through Filter.matches.
    */
   private static final class NameFilter extends Filter<String> {
      private final Pattern pattern;

      public NameFilter(String pattern) {
         this(compilePattern(pattern));
      }

      /**
       * Accepts an already compiled pattern, or null to match every name.
       */
      public NameFilter(Pattern pattern) {
         super();
         this.pattern = pattern;
      }

      public boolean matchesName(String name) {
         return (null == pattern || pattern.matcher(name).matches());
      }

      /*************************
       * Implementation of Filter
       ************************/
      @Override
      public boolean matches(String obj) {
         return matchesName(obj);
      }
   }

   /**
    * Matches a client identity on prefix, service and owner, each part checked only when its
    * pattern is non-null.
    */
   private static final class FilterIdent extends Filter<EIMClientIdent> {
      private final Pattern prefixPattern;
      private final Pattern servicePattern;
      private final Pattern ownerPattern;

      private FilterIdent(Pattern prefixPattern, Pattern servicePattern, Pattern ownerPattern) {
         super();

         this.prefixPattern = prefixPattern;
         this.servicePattern = servicePattern;
         this.ownerPattern = ownerPattern;
      }

      public FilterIdent(String prefix, String service, String owner) {
         this(compilePattern(prefix), compilePattern(service), compilePattern(owner));
      }

      /**
       * A client without a prefix passes the prefix test whatever prefixPattern is; service and
       * owner must still match when their patterns are set.
       */
      public boolean matchesClient(EIMClientIdent ident) {
         String identPrefix = ident.getPrefix();
         return (null == identPrefix || matchesPattern(prefixPattern, identPrefix))
               && matchesPattern(servicePattern, ident.getNameService())
               && matchesPattern(ownerPattern, ident.getNameOwner());
      }

      /*************************
       * Implementation of Filter
       ************************/
      @Override
      public boolean matches(EIMClientIdent obj) {
         return matchesClient(obj);
      }
   }

   /*---------------------------*
    | Helper type Keyed Counter |
    *---------------------------*/

   private static class KeyedCounter<K> {
      /**
       * Counters keyed in first-seen order. All access goes through this object's synchronized
       * methods.
       */
      private final Map<K, AtomicLong> countsByKey;
      /**
       * Sum of every add since the last reset, shown as total= in describe.
       */
      private long total = 0;

      public KeyedCounter(int initialCapacity) {
         this.countsByKey = newLinkedMap(initialCapacity);
      }

      protected synchronized void reset() {
         countsByKey.clear();
         total = 0;
      }

      /**
       * Delegates to add, re-entering the same lock.
       */
      public synchronized long increment(K key) {
         return add(key, 1);
      }

      /**
       * Creates the counter for a new key on first use and returns the key's updated count. For
       * example, adding 5 to a key at 3 returns 8 and raises total by 5.
       */
      public synchronized long add(K key, long n) {
         AtomicLong counter = countsByKey.get(key);

         if (null == counter) {
            counter = new AtomicLong();
            countsByKey.put(key, counter);
         }

         total += n;
         return counter.addAndGet(n);
      }

      /**
       * Returns keys as strings mapped to Long counts in first-seen order. With no keys it returns
       * the shared immutable empty map.
       */
      public synchronized Map listMatching(Filter<K> filter) {
         int count = countsByKey.size();

         if (count <= 0) {
            return Collections.emptyMap();
         }

         Map result = newLinkedMap(count);
         for (Map.Entry<K, AtomicLong> next : countsByKey.entrySet()) {
            K key = next.getKey();

            if (null != filter && false == filter.matches(key)) {
               continue;
            }

            AtomicLong value = next.getValue();
            result.put(String.valueOf(key), value.longValue());
         }

         return result;
      }

      /**
       * The text starts with the optional prefix and the grand total, followed by DbgEx's
       * rendering of the per-key map at the given indent.
       */
      public synchronized String describe(String prefix, int indent) {
         return DbgEx.toString((null != prefix ? prefix : "") + "total=" + total + ": ", countsByKey, indent);
      }

      @Override
      public String toString() {
         return describe(null, 0);
      }
   }

   /*-----------------------------------*
    | Helper type Time Statistic helper |
    *-----------------------------------*/

   private static final class Record {
      /**
       * Running duration figures for one key or for the overall total.
       */
      private long totalMillis = 0;
      private long maxMillis = 0;
      private long minMillis = 0;
      private long count = 0;

      public void add(long ms) {
         totalMillis += ms;

         // A min of 0 is treated as unset, so the first sample always sets it.
         if (minMillis == 0 || ms < minMillis) {
            minMillis = ms;
         }

         if (ms > maxMillis) {
            maxMillis = ms;
         }

         count++;
      }

      public void reset() {
         totalMillis = 0;
         maxMillis = minMillis = 0;
         count = 0;
      }

      /**
       * For example, a total of 300 ms over 4 samples gives 75.0; the result is 0 when no samples
       * exist.
       */
      public float average() {
         return (count > 0 ? (float) totalMillis / (float) count : 0.0f);
      }

      /**
       * Produces, for example, "4 for 300 ms, aver=75.000, min=50, max=120", using the default
       * locale for the decimal separator.
       */
      public String format() {
         return String.format("%d for %d ms, aver=%.3f, min=%d, max=%d", count, totalMillis,
               (count > 0 ? (float) totalMillis / (float) count : 0.0f), minMillis, maxMillis);
      }

      @Override
      public String toString() {
         return format();
      }
   }

   /**
    * Duration statistics per key plus a combined total, all guarded by this object's lock.
    */
   private static final class KeyedTimeStats<K> {
      private final Map<K, Record> statsByKey;
      private final Record total = new Record();

      public KeyedTimeStats(int initialCapacity) {
         statsByKey = newLinkedMap(initialCapacity);
         reset();
      }

      /**
       * Callers hold the lock. The unchecked cast stores the key under the map's key type.
       */
      private Record getOrCreate(Object key) {
         Record result = statsByKey.get(key);

         if (null == result) {
            result = new Record();
            statsByKey.put((K) key, result);
         }

         return result;
      }

      protected synchronized void reset() {
         statsByKey.clear();
         total.reset();
      }

      /**
       * Each sample goes into both the overall total and its key's Record, so the total count
       * always equals the sum of the per-key counts.
       */
      public synchronized void record(K key, long durationArg) {
         Record entry = getOrCreate(key);

         total.add(durationArg);
         entry.add(durationArg);
      }

      public synchronized Map listMatching(Filter<K> filter) {
         int count = statsByKey.size();

         if (count <= 0) {
            return Collections.emptyMap();
         }

         Map result = newLinkedMap(count);
         for (Map.Entry<K, Record> next : statsByKey.entrySet()) {
            K key = next.getKey();

            if (null != filter && false == filter.matches(key)) {
               continue;
            }

            Record value = next.getValue();
            result.put(String.valueOf(key), value.format());
         }

         return result;
      }

      /**
       * Overall sample count across keys, which recordQuery compares against lastFailCount.
       */
      public synchronized long getCount() {
         return total.count;
      }

      public synchronized float getAverage() {
         return total.average();
      }

      /**
       * Renders "key=stats," for each key, with a comma after the last one as well, or "<empty>"
       * before any sample. This text becomes the user data of failure notifications.
       */
      public synchronized String describeEntries() {
         if (total.count <= 0) {
            return "<empty>";
         }

         StringBuilder result = new StringBuilder(statsByKey.size() * 32);
         for (Map.Entry<K, Record> next : statsByKey.entrySet()) {
            result.append(next.getKey()).append('=').append(next.getValue()).append(',');
         }

         return result.toString();
      }

      public synchronized String describe(int indent) {
         return DbgEx.toString("Total=" + total + ": ", statsByKey, indent);
      }

      @Override
      public String toString() {
         return describe(0);
      }
   }

   /*-------------------*
    | Helper type value |
    *-------------------*/

   private static class TimedValue<D> {
      /**
       * Immutable history entry pairing a status text with the moment it was recorded.
       */
      private final long timestamp;
      private final D value;

      /**
       * Stamps the value with the current wall-clock time.
       */
      private TimedValue(D value) {
         this(now(), value);
      }

      private TimedValue(long timestamp, D value) {
         this.timestamp = timestamp;
         this.value = value;
      }

      /**
       * The timestamp is always shown; verbose appends " - value", such as the failure cause.
       */
      public String format(boolean verbose) {
         return formatTime(timestamp) + (verbose ? " - " + value : "");
      }

      @Override
      public String toString() {
         return format(false);
      }
   }

   /*----------------------*
    | History with maximum |
    *----------------------*/

   private static final class BoundedList<T> extends LinkedList<T> {
      /**
       * LinkedList that drops its oldest entries to stay within limit.
       */
      private int limit;

      /**
       * A negative limit is rejected; the registry itself only passes values from 1 to 100.
       */
      public BoundedList(int limit) {
         if (limit < 0) {
            throw new IllegalArgumentException("limit " + limit);
         }
         this.limit = limit;
      }

      /*************************
       * Overrides Of LinkedList
       ************************/

      @Override
      public boolean add(T item) {
         // For example, with limit 3 and three entries, adding a fourth removes the oldest, so the
         // size stays at 3.
         if (size() >= limit) {
            removeFirst();
         }

         return super.add(item);
      }

      /**
       * Shrinking drops the oldest entries until the list fits; growing only raises the limit.
       * RecordClient calls this under its own lock.
       */
      public void setLimit(int limit) {
         if (limit < this.limit) {
            while (size() > limit) {
               removeFirst();
            }
         }

         this.limit = limit;
      }
   }

   /*-------------------------*
    | Client status and costs |
    *-------------------------*/

   private static final class RecordClient {
      /**
       * History entries begin with one of these texts, and cause or reason names are appended
       * after the trailing spaces. Lookups use startsWith against them.
       */
      private static final String STATUS_SUCCESS = "Success";
      private static final String STATUS_FAILED = "Failed ";
      private static final String STATUS_DISCONNECT_ON_PURPOSE = "Disconnect OnPurpose";
      private static final String STATUS_DISCONNECT_ERROR = "Disconnect Error ";

      private final EIMClientIdent ident;
      /**
       * Retained status transitions for the client, oldest first, limited by the registry's
       * history size at creation and after later resizes.
       */
      private final BoundedList<TimedValue<String>> history;
      /**
       * Exists only when detailed history was on when the record was created.
       */
      private final KeyedCounter callHistory;
      private final KeyedCounter pictureStoreHistory;

      /**
       * Lifetime counters kept apart from the bounded history; they are volatile because the
       * registry reads them without this record's lock.
       */
      private volatile long connectSuccesses = 0;
      private volatile long connectFailures = 0;
      private volatile long disconnectsOnPurpose = 0;
      private volatile long disconnectErrors = 0;
      private volatile long eventOuts = 0;
      private volatile long eventIns = 0;
      private volatile long calls = 0;

      /**
       * history is the entry limit, and measureCalls decides whether per-call counts are kept.
       */
      private RecordClient(EIMClientIdent ident, int history, boolean measureCalls) {
         this.ident = ident;
         this.history = new BoundedList<TimedValue<String>>(history);
         this.callHistory = (measureCalls ? new KeyedCounter(0) : null);
         this.pictureStoreHistory = new KeyedCounter(0);
      }

      /*****************************
       * History size
       ****************************/

      public synchronized void setHistoryLimit(int limit) {
         this.history.setLimit(limit);
      }

      /******************
       * Status on client
       *****************/

      @Override
      public synchronized String toString() {
         return describe(0, null, null, false);
      }

      /**
       * Describes status, counters and history. When both start and end are given and any retained
       * entry falls outside the open range (start, end), the result is "", which makes listInRange
       * skip the client.
       */
      public synchronized String describe(int indent, Date start, Date end, boolean calls) {
         int size = history.size();
         StringBuilder lastSb = new StringBuilder();
         TimedValue last = null;

         // Builds one indented line per history entry, oldest first, each showing its status text.
         if (size > 0) {
            for (int i = 0; i < size; i++) {
               TimedValue<String> next = history.get(i);

               if (null != start && null != end) {
                  Date timed = new Date(next.timestamp);
                  if (false == (start.before(timed) && end.after(timed))) {
                     return "";
                  }
               }

               lastSb.append(DbgEx.toStringIndent(indent + 1));
               lastSb.append(next.format(true));

               if (i < size - 1) {
                  lastSb.append('\n');
               }
            }

            // The newest entry decides the status shown at the head of the description.
            last = history.get(size - 1);
         }

         StringBuilder result = new StringBuilder();

         if (null != last) {
            // A client whose latest entry is a successful connect is shown as CONNECTED; otherwise
            // the raw status text is shown.
            if (STATUS_SUCCESS.equals(last.value)) {
               result.append("CONNECTED");
            } else {
               result.append(last.value);
            }
         } else {
            // No history yet, so the status is unknown.
            result.append("?????");
         }

         result.append(", connectSuccess=").append(connectSuccesses);
         result.append(", connectFail=").append(connectFailures);
         result.append(", disconnectOnPurpose=").append(disconnectsOnPurpose);
         result.append(", disconnectError=").append(disconnectErrors);
         result.append(", eventOut=").append(eventOuts);
         result.append(", eventIn=").append(eventIns);
         result.append(", calls=").append(this.calls).append(", last:\n");
         result.append(lastSb);

         // Per-call counts appear only when the caller asks for them and the record keeps them.
         if (calls && null != callHistory) {
            result.append('\n').append(callHistory.describe("Calls ", indent + 1));
         }

         if (null != pictureStoreHistory) {
            result.append('\n').append(pictureStoreHistory.describe("PictStore ", indent + 1));
         }

         return result.toString();
      }

      /**
       * Locked so that the size and the read refer to the same list state.
       */
      public synchronized TimedValue lastEntry() {
         int size = history.size();

         return (size > 0 ? history.get(size - 1) : null);
      }

      /**
       * A client counts as connected only while its newest entry is exactly the success text.
       */
      public boolean isConnected() {
         TimedValue last = lastEntry();
         return (null != last && STATUS_SUCCESS.equals(last.value));
      }

      /**
       * Looks only at the newest entry. A client that connected and then disconnected gives null
       * here, even though an older Success entry remains in its history.
       */
      public TimedValue lastEntryStartingWith(String prefix) {
         TimedValue entry = lastEntry();

         if (null == entry || (false == ((String) entry.value).startsWith(prefix))) {
            return null;
         }

         return entry;
      }

      /**
       * Lists matching entries newest first, joined by ", ". A null pattern lists all entries, and
       * verbose adds each status text after its time.
       */
      public synchronized String describeHistory(String pattern, boolean verbose) {
         int size = history.size();

         if (size <= 0) {
            return "";
         }

         StringBuilder sb = new StringBuilder();

         for (int i = size - 1; i >= 0; i--) {
            TimedValue entry = history.get(i);

            if (null != pattern && false == ((String) entry.value).startsWith(pattern)) {
               continue;
            }

            if (sb.length() > 0) {
               sb.append(", ");
            }

            sb.append(entry.format(verbose));
         }

         return sb.toString();
      }

      /*******************
       * Recorded events
       ******************/

      public synchronized void recordConnect() {
         // Only a warning: the repeated connect is still appended and counted.
         if (isConnected()) {
            logger.traceWarn(tagMain, "Already connected " + ident);
         }

         history.add(new TimedValue(STATUS_SUCCESS));
         ++connectSuccesses;
      }

      /**
       * A failure while still marked connected is logged but recorded like any other failure.
       */
      public synchronized void recordConnectFail(String causeName) {
         if (isConnected()) {
            logger.traceWarn(tagMain, "Connected on fail " + ident);
         }

         history.add(new TimedValue(STATUS_FAILED + causeName));
         ++connectFailures;
      }

      /**
       * Warns if there is no history or the last entry is not a connect; the disconnect is
       * recorded in any case.
       */
      public synchronized void recordDisconnect(String reasonName) {
         if (history.size() > 0) {
            if (false == isConnected()) {
               logger.traceWarn(tagMain, "Not Connected: " + ident);
            }
         } else {
            logger.traceWarn(tagMain, "Not Connected at all: " + ident);
         }

         // Only the ON_PURPOSE reason counts as a deliberate close; every other reason is kept as
         // an error together with its name.
         if (IClientListener.ReasonClose.ON_PURPOSE.name().equals(reasonName)) {
            history.add(new TimedValue(STATUS_DISCONNECT_ON_PURPOSE));
            ++disconnectsOnPurpose;
         } else {
            history.add(new TimedValue(STATUS_DISCONNECT_ERROR + reasonName));
            ++disconnectErrors;
         }
      }

      public void recordEventIn(String eventName) {
         ++eventIns;
      }

      public void recordEventOut(String eventName) {
         ++eventOuts;
      }

      /**
       * The total is counted for every client; per-call-name counts exist only in records created
       * while detailed history was on.
       */
      public void recordCallEntry(String name) {
         ++calls;

         if (null != callHistory) {
            callHistory.increment(name);
         }
      }

      /**
       * Counts picture-store actions for this client by action name; describe prints them under
       * "PictStore".
       */
      public void recordPictureStoreEntry(String name) {
         if (null != pictureStoreHistory) {
            pictureStoreHistory.increment(name);
         }
      }
   }

   /*---------------------------------*
    | Registry for client information |
    *---------------------------------*/

   private static final class ClientRegistry {
      /**
       * Selectors that tell countMatching and listMatching which per-client figure to use; any
       * other value throws IllegalArgumentException.
       */
      public static final int TYPE_CONNECT_SUCCESS = 1;
      public static final int TYPE_CONNECT_FAIL = 2;
      public static final int TYPE_DISCONNECT_PURPOSE = 3;
      public static final int TYPE_DISCONNECT_ERROR = 4;
      public static final int TYPE_EVENT_IN = 5;
      public static final int TYPE_EVENT_OUT = 6;
      public static final int TYPE_CURRENT = 7;
      public static final int TYPE_CLIENT_LIST = 8;

      /**
       * Records keyed by client identity in first-seen order. One client reuses its record only as
       * long as its EIMClientIdent compares equal across calls.
       */
      private final Map<EIMClientIdent, RecordClient> clientRecords = new LinkedHashMap<EIMClientIdent, RecordClient>(
            0);
      /**
       * Entry limit given to new records and applied to existing ones by setHistorySize.
       */
      private int historySize = 10;
      private boolean detailedHistory = false;

      private ClientRegistry() {
      }

      /**
       * tabs takes the caller's indent, and the post-increment puts each client line one level
       * deeper.
       */
      synchronized String describe(String prefix, int indent) {
         StringBuilder result = new StringBuilder();
         int tabs = indent++;
         result.append(DbgEx.toStringIndent(tabs)).append(prefix);

         int count = clientRecords.size();

         if (count > 0) {
            result.append(" ").append(count);
            result.append('\n');

            for (Iterator<Map.Entry<EIMClientIdent, RecordClient>> walk = clientRecords.entrySet().iterator(); walk
                  .hasNext();) {
               Map.Entry<EIMClientIdent, RecordClient> next = walk.next();
               result.append(DbgEx.toStringIndent(indent));
               result.append(next.getKey()).append(": ");
               result.append(next.getValue().describe(indent, null, null, detailedHistory));

               if (walk.hasNext()) {
                  result.append('\n');
               }
            }
         } else {
            result.append(" <empty>");
         }

         return result.toString();
      }

      @Override
      public String toString() {
         return describe("Clients", 0);
      }

      /**
       * Runs under the registry lock, so two concurrent first events for the same client end up
       * sharing one record.
       */
      private synchronized RecordClient getOrCreateRecord(EIMClientIdent ident, boolean createMissing) {
         RecordClient result = clientRecords.get(ident);

         if (null == result) {
            if (true == createMissing) {
               result = new RecordClient(ident, historySize, detailedHistory);
               clientRecords.put(ident, result);
            } else {
               logger.traceWarn(tagMain, "Client does not exist: " + ident);
            }
         }

         return result;
      }

      /**
       * The lookup holds the registry lock; the update itself runs under the record's own lock
       * after that lock is released.
       */
      public void recordConnect(EIMClientIdent ident) {
         getOrCreateRecord(ident, true).recordConnect();
      }

      public void recordConnectFail(EIMClientIdent ident, String causeName) {
         getOrCreateRecord(ident, true).recordConnectFail(causeName);
      }

      public void recordDisconnect(EIMClientIdent ident, String reasonName) {
         getOrCreateRecord(ident, true).recordDisconnect(reasonName);
      }

      public void recordEvent(EIMClientIdent ident, String eventName, boolean outgoing) {
         RecordClient record = getOrCreateRecord(ident, true);

         if (outgoing) {
            record.recordEventOut(eventName);
         } else {
            record.recordEventIn(eventName);
         }
      }

      public void recordCall(EIMClientIdent ident, String name) {
         getOrCreateRecord(ident, true).recordCallEntry(name);
      }

      public void recordPictureStore(EIMClientIdent ident, String name) {
         getOrCreateRecord(ident, true).recordPictureStoreEntry(name);
      }

      /*-----------------
       | Counts and lists
       *----------------*/

      public synchronized long countMatching(FilterIdent filter, int type) {
         // Sums the selected figure over clients that pass the filter; a null filter includes
         // every client.
         if (clientRecords.size() <= 0) {
            return 0;
         }

         long result = 0;

         for (Map.Entry<EIMClientIdent, RecordClient> next : clientRecords.entrySet()) {
            if (null != filter && false == filter.matchesClient(next.getKey())) {
               continue;
            }

            RecordClient details = next.getValue();

            switch (type) {
            case TYPE_CONNECT_SUCCESS:
               result += details.connectSuccesses;
               break;
            case TYPE_CONNECT_FAIL:
               result += details.connectFailures;
               break;
            case TYPE_DISCONNECT_PURPOSE:
               result += details.disconnectsOnPurpose;
               break;
            case TYPE_DISCONNECT_ERROR:
               result += details.disconnectErrors;
               break;
            case TYPE_EVENT_IN:
               result += details.eventIns;
               break;
            case TYPE_EVENT_OUT:
               result += details.eventOuts;
               break;
            case TYPE_CURRENT:
               // Adds 1 for each client whose newest history entry is a successful connect.
               if (details.isConnected()) {
                  ++result;
               }

               break;

            // Counts every matching client regardless of its state.
            case TYPE_CLIENT_LIST:
               ++result;
               break;

            default:
               throw new IllegalArgumentException("invalid type: " + type);
            }
         }

         return result;
      }

      /**
       * Maps each matching client to text for the selected figure. Clients with nothing to report,
       * such as a zero count, are left out of the result.
       */
      public synchronized Map listMatching(FilterIdent filter, int type) {
         if (clientRecords.size() <= 0) {
            return Collections.emptyMap();
         }

         Map result = newLinkedMap(clientRecords.size());

         for (Map.Entry<EIMClientIdent, RecordClient> next : clientRecords.entrySet()) {
            EIMClientIdent key = next.getKey();

            if (null != filter && false == filter.matchesClient(key)) {
               continue;
            }

            RecordClient details = next.getValue();
            String formatted = null;

            switch (type) {
            case TYPE_CONNECT_SUCCESS:
               if (details.connectSuccesses > 0) {
                  formatted = String.valueOf(details.connectSuccesses) + " at "
                        + details.describeHistory(RecordClient.STATUS_SUCCESS, false);
               }

               break;

            // The count is the lifetime total, but the times come only from retained history. For
            // example, with history size 10 and 15 failures, the text reads "15 at" followed by at
            // most 10 times.
            case TYPE_CONNECT_FAIL:
               if (details.connectFailures > 0) {
                  formatted = String.valueOf(details.connectFailures) + " at "
                        + details.describeHistory(RecordClient.STATUS_FAILED, true);
               }

               break;

            case TYPE_DISCONNECT_PURPOSE:
               if (details.disconnectsOnPurpose > 0) {
                  formatted = String.valueOf(details.disconnectsOnPurpose) + " at "
                        + details.describeHistory(RecordClient.STATUS_DISCONNECT_ON_PURPOSE, true);
               }

               break;

            case TYPE_DISCONNECT_ERROR:
               if (details.disconnectErrors > 0) {
                  formatted = String.valueOf(details.disconnectErrors) + " at "
                        + details.describeHistory(RecordClient.STATUS_DISCONNECT_ERROR, true);
               }

               break;

            case TYPE_EVENT_IN:
               if (details.eventIns > 0) {
                  formatted = String.valueOf(details.eventIns);
               }

               break;
            case TYPE_EVENT_OUT:
               if (details.eventOuts > 0) {
                  formatted = String.valueOf(details.eventOuts);
               }

               break;
            case TYPE_CURRENT: {
               // Only clients whose newest entry is a connect are listed, each with the time of
               // that connect.
               TimedValue last = details.lastEntryStartingWith(RecordClient.STATUS_SUCCESS);
               if (null != last) {
                  formatted = last.format(false);
               }

               break;
            }

            case TYPE_CLIENT_LIST:
               formatted = details.toString();
               break;

            default:
               throw new IllegalArgumentException("invalid type: " + type);
            }

            if (null != formatted) {
               result.put(String.valueOf(key), formatted);
            }
         }

         return result;
      }

      /**
       * Lists clients whose entire retained history lies inside the range, using the current
       * detailed-history setting.
       */
      public synchronized Map listInRange(FilterIdent filter, Date start, Date end) {
         if (clientRecords.size() <= 0) {
            return Collections.emptyMap();
         }

         Map result = newLinkedMap(clientRecords.size());

         for (Map.Entry<EIMClientIdent, RecordClient> next : clientRecords.entrySet()) {
            EIMClientIdent key = next.getKey();

            if (null != filter && false == filter.matchesClient(key)) {
               continue;
            }

            RecordClient details = next.getValue();
            // An empty description means at least one entry fell outside the range, so the client
            // is left out.
            String formatted = details.describe(0, start, end, detailedHistory);

            if (null != formatted && formatted.length() > 0) {
               result.put(String.valueOf(key), formatted);
            }
         }

         return result;
      }

      /*----------------------------------------------*
       | BEGIN Methods dealing with Param - History |
       *---------------------------------------------*/

      public synchronized void clear() {
         // Drops every record; a client gets a fresh record with the current settings at its next
         // reported event.
         clientRecords.clear();
      }

      /**
       * Sizes outside 1..maxHistorySize are replaced by 10 with a warning; for example, both 0 and
       * 150 become 10. The new size then applies to all existing records, trimming their oldest
       * entries.
       */
      public void setHistorySize(int size) {
         if (size > maxHistorySize || size < 1) {
            logger.traceWarn(tagMain, "Size of history should be in range 1-" + maxHistorySize + " not " + size);
            size = 10;
         }

         historySize = size;

         synchronized (this) {
            for (Iterator<RecordClient> walk = clientRecords.values().iterator(); walk.hasNext();) {
               RecordClient next = walk.next();
               next.setHistoryLimit(size);
            }
         }
      }

      public int getHistorySize() {
         return historySize;
      }

      /**
       * Read by describe and listInRange to decide whether call details appear, and by new records
       * to decide whether they keep per-call counts.
       */
      public void setDetailedHistory(boolean yes) {
         detailedHistory = yes;
      }

      public boolean isDetailedHistory() {
         return detailedHistory;
      }
   }
}
