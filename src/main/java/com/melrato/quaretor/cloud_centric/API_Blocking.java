package com.melrato.quaretor.cloud_centric;

import com.melrato.keybutler.util.process_handle.ProcessPriorityThreadFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nfc.api.general_fun.LogException;

/** The client requests' blocking call (API_GetBPSClient, API_Update_Client). */
class API_Blocking {

	/** Runs task on a worker thread and blocks the caller until it finishes; an exception is logged and yields "". */
	static String Call(Callable<String> task) {
		ExecutorService executor = Executors.newCachedThreadPool(new ProcessPriorityThreadFactory(1));
		Future<String> future = executor.submit(task);
		String result = "";
		try {
			result = future.get();
		} catch (Exception e) {
			new LogException(e);
		}
		return result;
	}
}
