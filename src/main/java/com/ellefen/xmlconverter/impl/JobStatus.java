/*
 * Records one job's outcome. It starts RUNNING. setFinished moves only RUNNING to FINISHED, while
 * setException marks FAILED from any state and keeps only the first cause. Every access locks the
 * instance.
 */
package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.ConversionStatus;

public class JobStatus extends ConversionStatus {

	private Throwable m_exception;

	private int m_status = RUNNING;

	public JobStatus() {
	}

	public Throwable getException() {
		synchronized (this) {
			return m_exception;
		}
	}

	public int getStatus() {
		synchronized (this) {
			return m_status;
		}
	}

	public void setException(Throwable t) {
		synchronized (this) {
			if (m_exception == null)
				m_exception = t;
			m_status = FAILED;
		}
	}

	public void setFinished() {
		synchronized (this) {
			if (m_status == RUNNING)
				m_status = FINISHED;
		}
	}

}
