/*
 * Exercises TaskAdministrator with its one shipped task facility, "echo" on the "java" channel.
 * The tests list facilities and channels, build a parametrised task node, start it and format its
 * output. They also remove finished tasks and purge running ones. startEcho fills the echo
 * facility's parameters and starts the resulting node, and await polls the started task until it
 * leaves RUNNING. Each test builds its own TaskAdministrator, so task lists do not carry over
 * between tests.
 */
package it.reply.sytel.exist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.reply.sytel.exist.administration.AdministrationException;
import it.reply.sytel.exist.administration.Task;
import it.reply.sytel.exist.administration.TaskAdministrator;
import it.reply.sytel.exist.administration.TaskChannelFacility;
import it.reply.sytel.exist.administration.TaskFacility;
import it.reply.sytel.exist.administration.TaskStatus;
import it.reply.sytel.exist.administration.util.Utility;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TaskAdministratorTest {

    private static Task startEcho(TaskAdministrator admin, String message, String delay) throws Exception {
        // The message goes in as a plain String and the delay as a one-element String array; the
        // expected output shows both forms reach the task.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("message", message);
        params.put("delay", new String[] {delay});
        Node taskNode = admin.getSupportedTaskFacility("echo").getParametrizedNode(params);
        return admin.startTask(taskNode);
    }

    private static TaskStatus await(Task task) throws Exception {
        // Polls up to 500 times at 10 ms, about 5 seconds, and returns the status even if it is
        // still RUNNING so that the caller's assertion reports it.
        for (int i = 0; i < 500 && task.getStatus().getStatus() == TaskStatus.RUNNING; i++) {
            Thread.sleep(10);
        }
        return task.getStatus();
    }

    @Test
    public void shippedEchoTaskRunsWithParametersAndIsFormattedPurgedAndRemoved() throws Exception {
        TaskAdministrator admin = new TaskAdministrator();

        TaskFacility[] facilities = admin.getSupportedTaskFacilities();
        assertEquals(1, facilities.length);
        assertEquals("echo", facilities[0].getId());
        TaskChannelFacility[] channels = admin.getSupportedTaskChannelFacilities();
        assertEquals("java", channels[0].getChannelId());
        assertEquals("echo", channels[0].getTaskFacilities()[0].getId());
        // The echo task has two parameters, message and delay.
        assertEquals(2, TaskFacility.getParamNodes(admin.getTaskParams("echo")).getLength());
        // parameters go into a copy: the facility keeps its shipped values
        facilities[0].getParametrizedNode(new HashMap<String, Object>(Map.of("message", "x")));
        // Its first parameter still reads "hello" after the call with "x" above.
        assertEquals("hello", TaskFacility.getParamNodes(facilities[0].getNode()).item(0)
                .getAttributes().getNamedItem("value").getNodeValue());

        // The message holds a "$" and a backslash; the expected output checks that both come
        // through unchanged.
        Task task = startEcho(admin, "a$b\\c", "0");
        assertSame(task, admin.getTask(task.getID()));
        TaskStatus status = await(task);
        assertEquals(TaskStatus.COMPLETED, status.getStatus());
        // The task's details node is transformed with the formatter named by the task; the
        // expected text is one name=value line per parameter, message first and then delay.
        String text = Utility.trasformTaskOutput(status.getDetails(),
                admin.getFormatterNode(task.getOutputFormatterId()));
        assertEquals("message=a$b\\c\ndelay=0\n", text);

        // The completed task is dropped, leaving neither it nor any other entry in the list.
        admin.removeExecutedTask();
        assertNull(admin.getTask(task.getID()));
        assertTrue(admin.getTaskList().isEmpty());
    }

    @Test
    public void runningTaskIsStoppedByPurgeAndKeptByRemoveExecuted() throws Exception {
        TaskAdministrator admin = new TaskAdministrator();
        // With a delay of 60000 the slow task stays RUNNING for the whole test, while the quick
        // one with delay 0 completes, so removeExecutedTask has exactly one task to drop.
        Task slow = startEcho(admin, "slow", "60000");
        Task quick = startEcho(admin, "quick", "0");
        assertEquals(TaskStatus.COMPLETED, await(quick).getStatus());
        assertEquals(TaskStatus.RUNNING, slow.getStatus().getStatus());
        assertEquals(2, admin.getTaskList().size());

        admin.removeExecutedTask();
        assertEquals(1, admin.getTaskList().size());
        assertSame(slow, admin.getTask(slow.getID()));

        // purgeTask ends the still-running task with status STOPPED and takes it out of the list.
        admin.purgeTask(slow.getID());
        assertEquals(TaskStatus.STOPPED, slow.getStatus().getStatus());
        assertNull(admin.getTask(slow.getID()));
        assertTrue(admin.getTaskList().isEmpty());
    }

    @Test
    public void unknownParamsAreIgnoredAndUnsupportedTasksRefused() throws Exception {
        TaskAdministrator admin = new TaskAdministrator();
        // "nope" matches no parameter and is expected to be ignored; "delay" gets a value that is
        // not a number.
        Node taskNode = admin.getSupportedTaskFacility("echo")
                .getParametrizedNode(new HashMap<String, Object>(Map.of("nope", "1", "delay", "bad")));
        TaskStatus status = await(admin.startTask(taskNode));
        // a delay that is no number completes the task with an Error output
        assertEquals(TaskStatus.COMPLETED, status.getStatus());
        assertEquals("Error", status.getDetails().getNodeName());

        ((Element) taskNode).setAttribute("id", "nope");
        try {
            // The id was just changed to "nope", which no channel supports, so startTask is
            // expected to refuse the node with this message.
            admin.startTask(taskNode);
            fail();
        } catch (AdministrationException exc) {
            assertEquals("No task channel found supporting task", exc.getMessage());
        }
    }
}
