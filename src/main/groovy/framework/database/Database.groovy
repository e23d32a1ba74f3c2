/*
 * Holds the database connection of one request and what Work reads from it: the groovy.sql.Sql
 * handle, the environment it was opened for and the product name and version of the database.
 */
package framework.database

import groovy.sql.Sql

class Database {
	Sql dbh
	String environment
	String productName
	String productVersion
}
