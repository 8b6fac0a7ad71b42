package gov.va.med.imaging.exchange.business;

/**
 * Patient values.
 */
public class Patient
{
	public enum PatientSex
	{
		Male,
		Female,
		Unknown;

		/**
		 * Maps the FHIR gender text; anything but "male" or "female" is Unknown.
		 */
		public static PatientSex valueOfPatientSex(String gender)
		{
			// equalsIgnoreCase is false for null, so a missing gender gives Unknown.
			if ("male".equalsIgnoreCase(gender))
				return Male;
			if ("female".equalsIgnoreCase(gender))
				return Female;
			return Unknown;
		}
	}
}
