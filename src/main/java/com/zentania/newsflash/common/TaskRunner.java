/*
 * Runs Task objects one after another in list order, sharing one key-value map among them. Each
 * task works in run() and calls onFinish to pass control back; the runner then starts the next
 * task, or the task given to onFinish(Task). A task added with a non-zero request code can also be
 * finished by a matching onActivityResult call. After the last task the shared data is cleared and
 * the overridable onFinish hook runs.
 */
package com.zentania.newsflash.common;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

public class TaskRunner {

	private int currentIndex = 0;
	private ArrayList<Task> tasks = new ArrayList<Task>();
	private HashMap<Object, Object> data = new HashMap<Object, Object>();
	
	public TaskRunner addTask(Task task){
		return addTask(task, 0);
	}

	/**
	 * A request code of 0 means onActivityResult never finishes this task, because that method
	 * returns early on code 0.
	 */
	public TaskRunner addTask(Task task, int requestCode){
		task.runner = this;
		task.setFinishAfterActivityResult(requestCode);
		tasks.add(task);
		return this;
	}

	public void run(){
		// After the last task the list is released, and the runner does nothing more.
		if(tasks != null)
			tasks.get(0).run();
	}

	/**
	 * Pass the request code from the activity
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(requestCode == 0) return;

		if(tasks != null && tasks.get(currentIndex) != null){
			if(tasks.get(currentIndex).requestCode == requestCode)
				tasks.get(currentIndex).onFinish();
		}
	}

	/**
	 * A null task advances by one; otherwise control jumps to that task's position, so a chain can
	 * skip ahead or go back.
	 */
	private void runNext(Task task){
		if(task == null)
			currentIndex++;
		else
			currentIndex = tasks.indexOf(task);

		if(tasks.size() > currentIndex){
			tasks.get(currentIndex).start();
		}else{
			tasks = null;
			data.clear();
			onFinish();
		}
	}

	public void onFinish(){

	}

	/**
	 * The runner field is set only by addTask, so putData, getData and onFinish need the task to
	 * have been added first.
	 */
	public static abstract class Task{

		private TaskRunner runner;
		private boolean finished = false;
		private int requestCode;

		/**
		 * Just start
		 */
		private void start(){
			finished = false;
			run();
		}

		public abstract void run();

		/**
		 * Run the next task
		 */
		public void onFinish(){
			onFinish(null);
		}

		/**
		 * Run next specified task
		 * @param task
		 */
		public void onFinish(Task task){
			// The flag makes repeated onFinish calls during one run advance the chain only once;
			// start() clears it before each later run.
			if(!finished){
				finished = true;
				runner.runNext(task);
			}
		}

		public void putData(Object key, Object value){
			runner.data.put(key, value);
		}

		public Object getData(Object key){
			return getData(key, null);
		}

		/**
		 * A key mapped to null counts as missing and yields defaultValue.
		 */
		public Object getData(Object key, Object defaultValue){
			Object result = runner.data.get(key);
			if(result == null)
				return defaultValue;
			else
				return result;
		}

		public void setFinishAfterActivityResult(int requestCode) {
			this.requestCode = requestCode;
		}

		public Task getTask(){
			return this;
		}

	}

}
