package com.galnera.af.tomcat;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.transaction.Transaction;

import org.postgresql.ds.PGSimpleDataSource;

import bitronix.tm.TransactionManagerServices;

/**
 * PostgreSQL datasource that counts its connections and keeps the transaction that was current
 * on the thread when the last one was taken.
 */
public class RecordingDataSource extends PGSimpleDataSource {
	public static final AtomicInteger CONNECTIONS = new AtomicInteger();
	public static volatile Transaction transaction;

	@Override
	public Connection getConnection() throws SQLException {
		CONNECTIONS.incrementAndGet();
		try {
			transaction = TransactionManagerServices.getTransactionManager().getTransaction();
		} catch (Exception e) {
			throw new SQLException(e);
		}
		return super.getConnection();
	}
}
