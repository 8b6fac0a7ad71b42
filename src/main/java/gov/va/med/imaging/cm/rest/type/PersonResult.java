/*
 * A mutable holder with a getter and a setter per field and no checks; every field is null until
 * set, including the person id, which is a boxed Long.
 */
package gov.va.med.imaging.cm.rest.type;

import gov.va.med.imaging.exchange.business.Patient;

import java.util.Date;

/**
 * The Cerner person found for a patient ICN.
 */
public class PersonResult
{
	private Long personId;
	private String name;
	private String ssn;
	/**
	 * The Date is stored and returned by reference, so a caller's change to it shows here too.
	 */
	private Date dob;
	private Patient.PatientSex patientSex;

	public Long getPersonId()
	{
		return personId;
	}

	public void setPersonId(Long personId)
	{
		this.personId = personId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getSsn()
	{
		return ssn;
	}

	public void setSsn(String ssn)
	{
		this.ssn = ssn;
	}

	public Date getDob()
	{
		return dob;
	}

	public void setDob(Date dob)
	{
		this.dob = dob;
	}

	public Patient.PatientSex getPatientSex()
	{
		return patientSex;
	}

	public void setPatientSex(Patient.PatientSex patientSex)
	{
		this.patientSex = patientSex;
	}
}
