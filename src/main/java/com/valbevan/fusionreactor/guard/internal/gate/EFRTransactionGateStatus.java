/*
 * Gate outcomes whose toString gives a label that differs from the constant name, such as REJECT
 * printing ABORT.
 */
package com.valbevan.fusionreactor.guard.internal.gate;

public enum EFRTransactionGateStatus {
	REJECT("ABORT"), QUEUE("QUEUE"), RELEASE("BYPASS"), RELEASE_NOTIFY("NOTIFY");
	
	private String name;
	private EFRTransactionGateStatus(String name)
	{
		this.name = name;
	}
	
	public String toString()
	{
		return name;
	}
}
