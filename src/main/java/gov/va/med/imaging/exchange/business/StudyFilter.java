package gov.va.med.imaging.exchange.business;

/**
 * Criteria that limit which studies a query returns; the data sources pass it through.
 */
public class StudyFilter
{
}
