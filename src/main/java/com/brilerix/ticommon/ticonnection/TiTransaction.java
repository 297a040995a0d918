/*
 * Tracks one request and its response over a connection reached through a TransactionTable
 * binding. setEvent activates it: the request gets the next CSequence, the transaction registers
 * with the shared cleaner and the binding table, and active becomes true. receiveResponse handles
 * incoming replies: a final response clears active and disposes, while id -13 keeps it alive.
 * onDispose, reached on a final response, a failed send or cleaner expiry, removes it from the
 * table and reports a timeout if it is still active. initialize must run before setEvent, and
 * setBinding before any send or setEvent.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.ticleaner.TiCleanerObject;
import com.brilerix.ticommon.ticleaner.TiCleanerThread;
import com.brilerix.ticommon.timessage.TiBody;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titrace.TiTracer;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TiTransaction extends TiCleanerObject
{
	/**
	 * One cleaner shared by every transaction; created by the first initialize call.
	 */
	private static TiCleanerThread				cleaner	= null;
	private TiEventTransaction						listener;
	private TiResponse										response;
	private TransactionTable							binding;

	/**
	 * Caller-owned state; this class only stores and returns it.
	 */
	private TiTransaction									stateTransaction;
	private Object												stateObject;

	private static final TiTracer			logger		= TiTracer.create(TiTransaction.class);

	/**
	 * Counter shared by every transaction; each setEvent takes one value, starting at 0.
	 */
	private static AtomicInteger			sequence	= new AtomicInteger(0);
	private TiRequest									request;
	/**
	 * True from setEvent until a final response or timeout; onDispose uses it to decide whether to
	 * report a timeout.
	 */
	private AtomicBoolean							active;

	/**
	 * Synchronized so concurrent first calls create only one cleaner; later calls only change its
	 * expiry.
	 */
	public static synchronized void initialize(int expire)
	{
		if (cleaner == null)
		{
			cleaner = new TiCleanerThread(expire);
			cleaner.setName("TransactionCleanerThread");
			cleaner.start();
		}
		else
		{
			updateExpireDateTime(expire);
		}
		return;
	}

	public static void updateExpireDateTime(int expire)
	{
		cleaner.updateExpireDateTime(expire);
		return;
	}

	TiTransaction(TiRequest request)
	{
		this.request = request;
		this.active = new AtomicBoolean(false);
	}

	public void sendRequest()
	{
		// UDP connections are sent to without a TCP connected check.
		if (binding.getConnection().isTcpConnected() || binding.getConnection().isUdp)
		{
			binding.getConnection().sendMessage(request);
		}
		else
		{
			if (logger.InfoAvailable())
				logger.Info("sendRequest Failed, Conn[" + binding.getConnection() + "] is not Connected. Request:\r\n"
						+ request);
			// Disposing an unsent transaction that was already activated reports it to its
			// listener as a timeout through onDispose.
			dispose();
		}
		return;
	}

	public void sendRequest(TiConnection.SendCallback callback)
	{
		// Only a TCP connection counts here, so on a UDP-only connection the callback gets
		// sendFailed.
		if (binding.getConnection().isTcpConnected())
		{
			binding.getConnection().sendMessage(request, callback);
		}
		else
		{
			callback.sendFailed();
			if (logger.InfoAvailable())
				logger.Info("sendRequest Failed, Conn[" + binding.getConnection() + "] is not Connected. Request:\r\n"
						+ request);
			dispose();
		}

		return;
	}

	public synchronized void sendResponse()
	{
		if (response == null)
		{
			// With no stored response, a default one with id -16 is built and stored, so a later
			// call resends that same object.
			TiResponse respon = buildResponse();
			if (binding.getConnection().isTcpConnected())
			{
				binding.getConnection().sendMessage(respon);
			}
			else if (logger.InfoAvailable())
				logger.Info("SendResponse Failed, Conn[" + binding.getConnection()
						+ "] is not Connected. Response:\r\n" + response);
		}
		else
		{
			if (binding.getConnection().isTcpConnected())
			{
				binding.getConnection().sendMessage(response);
			}
			else if (logger.InfoAvailable())
				logger.Info("SendResponse Failed, Conn[" + binding.getConnection()
						+ "] is not Connected. Response:\r\n" + response);
		}
		return;
	}

	/**
	 * Sends a response that must already carry a CSequence.
	 */
	public synchronized void sendResponse(TiResponse response)
	{
		// A response without a CSequence is logged as an error and not sent.
		if (response.getCsquence() != null)
		{
			if (binding.getConnection().isTcpConnected() || binding.getConnection().isUdp)
			{
				// The parameter hides the response field, so responses sent through this overload
				// are not stored in the transaction.
				binding.getConnection().sendMessage(response);
			}
			else if (logger.InfoAvailable())
				logger.Info("SendResponse Failed, Conn[" + binding.getConnection()
						+ "] is not Connected. Response:\r\n" + response);
		}
		else
		{
			if (logger.ErrorAvailable())
				logger.Error("SendResponse Failed, need Csequence. Response:\r\n" + response);
		}
		return;
	}

	/**
	 * Sends a response that must already carry a CSequence.
	 */
	public synchronized void sendResponse(TiResponse response, TiConnection.SendCallback callback)
	{
		if (response.getCsquence() != null)
		{
			if (binding.getConnection().isTcpConnected())
			{
				binding.getConnection().sendMessage(response, callback);
			}
			else
			{
				callback.sendFailed();
				if (logger.InfoAvailable())
					logger.Info("SendResponse Failed, Conn[" + binding.getConnection()
							+ "] is not Connected. Response:\r\n" + response);
			}
		}
		else
		{
			if (logger.ErrorAvailable())
				logger.Error("SendResponse Failed, need Csequence. Response:\r\n" + response);
		}
		return;
	}

	public synchronized void sendResponse(byte type)
	{
		sendResponse(new TiResponse(request, type));
		return;
	}

	public synchronized void sendResponse(byte type, byte[] data)
	{
		TiResponse res0 = new TiResponse(request, type);
		res0.setBody(new TiBody(data));
		sendResponse(res0);
		return;
	}

	public synchronized void sendResponse(byte type, String data)
	{
		TiResponse res0 = new TiResponse(request, type);
		res0.setBody(new TiBody(data));
		sendResponse(res0);
		return;
	}

	public synchronized void sendResponse(byte type, TiBody body)
	{
		TiResponse res0 = new TiResponse(request, type);
		res0.setBody(body);
		sendResponse(res0);
		return;
	}

	public synchronized void sendResponse(byte type, TiConnection.SendCallback callback)
	{
		sendResponse(new TiResponse(request, type), callback);
		return;
	}

	public Object getStateObject()
	{
		return stateObject;
	}

	public void setStateObject(Object state)
	{
		stateObject = state;
		return;
	}

	public void setStateTransaction(TiTransaction newState)
	{
		stateTransaction = newState;
		return;
	}

	public TiTransaction getStateTransaction()
	{
		return stateTransaction;
	}

	public void setEvent(TiEventTransaction listener)
	{
		this.listener = listener;
		// With a fresh counter, the first transaction gets CSequence 0 and the next gets 1.
		request.setCsquence(sequence.getAndIncrement());
		// The cleaner is the static one from initialize, so initialize must have run first.
		setCleanner(cleaner);
		binding.addTransaction(this);
		// Set last, once registration with the cleaner and the table is done.
		active.set(true);
		if (logger.DebugAvailable())
			logger.Debug("Transaction setEvent: " + this);
		return;
	}

	void receiveResponse(TiResponse res)
	{
		response = res;

		if (response != null)
		{
			// -13 keeps the transaction alive instead of completing it
			if (response.getId() != -13)
			{
				// Cleared before dispose so onDispose does not report this completed transaction
				// as timed out.
				active.set(false);
				dispose();
			}
			else
			{
				// Instead of completing, the transaction stays active and its cleaner timer is
				// kept alive.
				super.keepAlive();
			}
		}

		// The listener hears of final and -13 responses alike, and of a null one, which changes no
		// state.
		if (listener != null)
			listener.responseReceived(this, response);

		return;
	}

	void notifyTimedOut()
	{
		active.set(false);

		if (listener != null)
			listener.timeOut(this);
		return;
	}

	String getKey()
	{
		return request.getKey();
	}

	public TiRequest getRequest()
	{
		return request;
	}

	public TiResponse getResponse()
	{
		return response;
	}

	public TiResponse buildResponse()
	{
		return buildResponse((byte) -16);
	}

	public TiResponse buildResponse(byte responseId)
	{
		// Overwrites the stored response, which sendResponse() without arguments then sends.
		response = new TiResponse(request, responseId);
		return response;
	}

	public TiConnection getConnection()
	{
		return binding.getConnection();
	}

	void setBinding(TransactionTable table)
	{
		binding = table;
		return;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[Transaction: ").append(TiRequestMethod.get(request.getMethod())).append(" -> ").append(getKey())
				.append("]");
		return sb.toString();
	}

	/**
	 * Always removes itself from the table; a transaction still active here never got a final
	 * response, so its listener gets timeOut.
	 */
	protected boolean onDispose()
	{
		binding.removeTransaction(this);
		if (active.get())
			notifyTimedOut();
		return true;
	}
}
