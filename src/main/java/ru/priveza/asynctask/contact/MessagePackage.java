/*
 * Bundles a contact id with an optional position and text, and pushes it to the server through
 * ApiMgr with retries. The factories build three shapes: a bare request, a check-in carrying a
 * position, and an accept carrying "ok".
 */
package ru.priveza.asynctask.contact;

import android.content.Context;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.dao.api.ApiMgr;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.model.Position;

public class MessagePackage implements Serializable {

	protected static Logger logger = LoggerFactory.getLogger("GS.Request");

	private int contactId;
	private Position position;
	private String message;
	
	/*
	 * Constructors
	 */

	public MessagePackage(int contactId, Position position, String message) {
		this.contactId = contactId;
		this.position = position;
		this.message = message;
	}

	public static MessagePackage createRequest(int contactId) {
		return new MessagePackage(contactId, null, null);
	}

	public static MessagePackage createCheckin(int contactId, Position position) {
		return new MessagePackage(contactId, position, null);
	}

	public static MessagePackage createAccept(int contactId) {
		return new MessagePackage(contactId, null, "ok");
	}
	
	/*
	 * Actions
	 */

	public boolean send(Context context) {
		ApiMgr apiMgr = App.getApiMgr(context);
		
		int cnt = 0;
		boolean result = false;
		// up to 5 attempts with a growing pause between them
		do {
			try {
				apiMgr.push(contactId, position, message);
				result = true;
				break;
			} catch (ApiException e) {
				logger.error("cannot send message (" + cnt + " attemp): " + e + ", sleep ");
				// Pauses grow by 10 s per attempt: 10, 20, 30, 40 and 50 s, counting the pause
				// after the last failure. Five failures therefore block the caller for 150 s
				// before false is returned.
				long time = 10000 + 10000 * cnt;
				try {
					// An interrupt only cuts the current pause short; the retries continue.
					Thread.sleep(time);
				} catch (InterruptedException exception) {}
			}
			cnt++;
		} while (cnt < 5);
		return result;
	}
	
}
