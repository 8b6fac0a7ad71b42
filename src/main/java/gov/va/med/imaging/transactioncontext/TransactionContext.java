package gov.va.med.imaging.transactioncontext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * What one transaction carries across the calls made for it: its id, who it runs for, and the
 * details the data sources report along the way.
 */
public class TransactionContext
{
	/**
	 * A new random id for each context, fixed for its whole life.
	 */
	private final String transactionId = UUID.randomUUID().toString();
	private String displayIdentity;
	private final List<String> debugInformation = new ArrayList<String>();
	private String dataSourceImageFormatReceived;
	private String dataSourceImageQualityReceived;

	/**
	 * Package-private: contexts come only from TransactionContextFactory, one per thread.
	 */
	TransactionContext()
	{
	}

	public String getTransactionId()
	{
		return transactionId;
	}

	public String getDisplayIdentity()
	{
		return displayIdentity;
	}

	public void setDisplayIdentity(String displayIdentity)
	{
		this.displayIdentity = displayIdentity;
	}

	/**
	 * Added under this context's lock, so additions from several threads are not lost.
	 */
	public synchronized void addDebugInformation(String information)
	{
		debugInformation.add(information);
	}

	public void setDataSourceImageFormatReceived(String dataSourceImageFormatReceived)
	{
		this.dataSourceImageFormatReceived = dataSourceImageFormatReceived;
	}

	public void setDataSourceImageQualityReceived(String dataSourceImageQualityReceived)
	{
		this.dataSourceImageQualityReceived = dataSourceImageQualityReceived;
	}
}
