/*
 * Builds an HTTP DELETE request that removes one place, identified by its ID.
 */
package ru.priveza.api.data.places;

import ru.priveza.api.data.Request;

public class DeleteContactPlaceRequest extends Request {
	private final long markID;

	public DeleteContactPlaceRequest(long markID) {
		this.markID = markID;
	}

	@Override
	public String getMethod() {
		return "DELETE";
	}

	@Override
	public String getURI() {
		// The ID is appended as a path segment, so markID 42 gives /api/v1/places/42.
		return "/api/v1/places/" + markID;
	}
}
