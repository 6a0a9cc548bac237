/*
 * Answers from a feedback form; simplicity and recommend default to 4.
 */
package com.drareza.model.entity

data class Feedback(
	var subject: Int = 0,
	var comment: String = "",
	var useAllRoutes: Boolean = false,
	var reason: String = "",
	var simplicity: Int = 4,
	var recommend: Int = 4
) {

	/**
	 * Puts each field on its own labelled line.
	 */
	override fun toString(): String {
		return "Subject: $subject\nComment: $comment\nUse all routes: $useAllRoutes\n" +
				"Reason: $reason\nSimplicity: $simplicity\nRecommend: $recommend"
	}

}
