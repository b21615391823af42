/*
 * Read-only term plus English and Turkish category and type labels.
 */
package com.sylavan.sozluk.models;

public interface IResultNode {
	String GetTerm();

	String GetCategoryEN();

	String GetCategoryTR();

	String GetTypeEN();

	String GetTypeTR();
}
