/*
 * Sets alarms and alerts on a registered user's home concept through a ConceptController and
 * checks what the alarm and alert services deliver. Setup registers Ann, starts the data services,
 * then starts Notifications with a listener on each service that feeds one shared queue, which
 * every test reads. Alarms are stored, so a second DataServices and Notifications on the same
 * folder reload them. Every started alarm service has to be stopped, and Env reset last, so that
 * no timer outlives its test.
 */
package com.caltavel;

import static org.junit.Assert.*;

import com.caltavel.components.registration.RegistrationService;
import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Project;
import com.caltavel.controllers.ConceptController;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.models.ConceptModel;
import com.caltavel.notifications.Alarm;
import com.caltavel.notifications.Alert;
import com.caltavel.notifications.NotificationFactory;
import com.caltavel.notifications.event.AlertEvent;
import com.caltavel.notifications.event.NotificationEvent;
import com.caltavel.user.Person;
import com.caltavel.util.Env;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Alarms and alerts set on a concept through its controller, delivered by the services that
 * Notifications.start() runs, on a registered user's store.
 */
public class NotificationsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every alarm and alert event, in the order delivered, from every Notifications made by
     * start(DataServices).
     */
    private BlockingQueue delivered = new LinkedBlockingQueue();
    private DataServices ds;
    private Notifications notifications;
    private Project home;
    private ConceptController controller;

    @Before
    public void start()
    {
        Env.initialize(tmp.getRoot().getPath(), null);
        Map properties = new HashMap();
        properties.put("name", "Ann Lee");
        properties.put("email", "ann@example.com");
        properties.put("password", "secret");
        // what registration stores once a key is accepted (registar is protected)
        new RegistrationService() { { registar(properties); } };
        ds = new DataServices();
        ds.start();
        // Made before Notifications starts, so the local user and home concept exist when the
        // alarms are loaded.
        UserServices users = new UserServices(ds, true);
        notifications = start(ds);
        home = (Project) users.getHomeConceptFor((Person) users.getLocalUser());
        controller = new ConceptController(new ConceptModel(ds, home));
    }

    private Notifications start(DataServices ds)
    {
        Notifications n = new Notifications(null, ds, null);
        n.start();
        // The listeners are added only after start, so an alarm that is already due has to be
        // delivered by the service's own later pass.
        n.alarmService.addNotificationListener(e -> delivered.add(e));
        n.alertService.addNotificationListener(e -> delivered.add(e));
        return n;
    }

    @After
    public void stop()
    {
        notifications.alarmService.stop();
        Env.reset();
    }

    private NotificationEvent next() throws InterruptedException
    {
        // Waits up to ten seconds, since alarms go off on the service's own schedule and not
        // during the call that added them.
        NotificationEvent e = (NotificationEvent) delivered.poll(10, TimeUnit.SECONDS);
        assertNotNull("no notification delivered", e);
        return e;
    }

    /**
     * An alarm goes off once when its time comes; a removed one is gone from the service and the
     * store, and the next start loads the others.
     */
    @Test
    public void anAlarmOnAConceptGoesOffOnceAtItsTime() throws Exception
    {
        long now = System.currentTimeMillis();
        // Already a minute overdue, so it should go off on the first pass; the second one is due
        // about a second later.
        Alarm due = NotificationFactory.createAlarm("Call", "call Bob", now - 60000, false, 0, 0, 0, 0);
        Alarm later = NotificationFactory.createAlarm("Mail", "mail Bob", now + 1000, false, 0, 0, 0, 0);
        Alarm dropped = NotificationFactory.createAlarm("Skip", "", now + 60000, false, 0, 0, 0, 0);
        controller.addAlarm(due);
        controller.addAlarm(dropped);
        controller.addAlarm(later);
        // The removed alarm is added between the other two so that its removal is checked against
        // neighbours that stay.
        controller.removeAlarm(dropped);
        assertFalse(notifications.alarmService.getNotifications().contains(dropped));

        NotificationEvent first = next();
        assertSame(due, first.getNotification());
        // An alarm event has type 2.
        assertEquals(2, first.getType());
        long deliveredAt = due.getDeliveryTime();
        // The delivery time is stamped when the alarm goes off, so it cannot be earlier than the
        // test's start.
        assertTrue(deliveredAt >= now);
        assertSame(later, next().getNotification());
        // the pass that delivered the later alarm left the delivered one alone
        assertEquals(deliveredAt, due.getDeliveryTime());

        DataServices again = new DataServices();
        again.start();
        // A second service set on the same store reloads the alarms from disk: two are expected,
        // the delivered one and the later one, but not the removed one.
        Notifications restarted = start(again);
        assertEquals(2, restarted.alarmService.size());
        // Stopped here because the teardown stops only the first alarm service.
        restarted.alarmService.stop();
    }

    /**
     * An alert added to a concept is raised by its event type on that concept only, and no more
     * once removed.
     */
    @Test
    public void anAlertOnAConceptIsRaisedByItsEventType()
    {
        Alert alert = NotificationFactory.createAlert(DataAccessConstants.CHANGE_DESCRIPTION);
        controller.addAlert(alert);
        // Home's first child, another concept that carries no alert.
        Concept work = ((Child) home.getChildren().get(0)).getConcept();
        new ConceptController(new ConceptModel(ds, work, false)).setDescription("elsewhere");
        // The same concept but a different event type, so it must not raise the alert either.
        controller.setTitle("Home, renamed");
        assertTrue(delivered.isEmpty());

        controller.setDescription("my projects");
        // Poll without a wait: an alert is raised within setDescription, before it returns.
        AlertEvent e = (AlertEvent) delivered.poll();
        assertSame(alert, e.getNotification());
        assertEquals(DataAccessConstants.CHANGE_DESCRIPTION, e.getType());
        assertSame(home, e.getDataAccessEvent().getSource());

        controller.removeAlert(alert);
        controller.setDescription("all my projects");
        assertTrue(delivered.isEmpty());
    }
}
