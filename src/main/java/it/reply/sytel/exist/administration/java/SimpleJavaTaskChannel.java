package it.reply.sytel.exist.administration.java;

import it.reply.sytel.exist.administration.AdministrationException;
import it.reply.sytel.exist.administration.Task;
import it.reply.sytel.exist.administration.TaskStatus;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Java task channel running every supported task as a SimpleJavaTask in the server's JVM. Tasks
 * are kept, in start order, until purged or removed as executed.
 */
public class SimpleJavaTaskChannel extends JavaTaskChannel {

	private final Map tasks = new LinkedHashMap();

	public Collection getTaskList() {
		synchronized (tasks) {
			return new Vector(tasks.values());
		}
	}

	public Task getTask(String id) {
		synchronized (tasks) {
			return (Task) tasks.get(id);
		}
	}

	/**
	 * Removes the tasks no longer running and returns how many were removed.
	 */
	public int removeExecutedTask() throws AdministrationException {
		int removed = 0;
		synchronized (tasks) {
			Iterator iterator = tasks.values().iterator();
			while (iterator.hasNext()) {
				Task task = (Task) iterator.next();
				if (task.getStatus().getStatus() != TaskStatus.RUNNING) {
					iterator.remove();
					removed++;
				}
			}
		}
		return removed;
	}

	/**
	 * Stops every running task and forgets them all.
	 */
	public void destroy() throws AdministrationException {
		Collection all = getTaskList();
		synchronized (tasks) {
			tasks.clear();
		}
		for (Iterator iterator = all.iterator(); iterator.hasNext();) {
			((Task) iterator.next()).stop();
		}
	}

	public Task startTask(Node taskNode) throws AdministrationException {
		SimpleJavaTask task = new SimpleJavaTask(taskNode, this);
		synchronized (tasks) {
			tasks.put(task.getID(), task);
		}
		task.start();
		return task;
	}

	void remove(Task task) {
		synchronized (tasks) {
			tasks.remove(task.getID());
		}
	}
}
