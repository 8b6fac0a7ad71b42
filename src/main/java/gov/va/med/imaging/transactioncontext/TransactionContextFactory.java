package gov.va.med.imaging.transactioncontext;

/**
 * Gives each thread its own TransactionContext, made with a fresh transaction id on first use.
 */
public class TransactionContextFactory
{
	/**
	 * Made on a thread's first get(). It is never removed here, so a reused thread keeps the same
	 * context.
	 */
	private static final ThreadLocal<TransactionContext> context = ThreadLocal.withInitial(TransactionContext::new);

	public static TransactionContext get()
	{
		return context.get();
	}
}
