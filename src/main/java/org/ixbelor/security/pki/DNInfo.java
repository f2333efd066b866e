/*
 * Holds the seven distinguished-name parts of a certificate subject as nullable strings set
 * through the setters, and getDN joins the non-null ones into one DN text. Values are stored and
 * joined as given, without checks or escaping.
 */
package org.ixbelor.security.pki;

/**
 * @description:CertDN information
 */
public class DNInfo {
	private String EMail = null;

	private String CN = null;

	private String O = null;

	private String OU = null;

	private String L = null;

	private String S = null;

	private String C = null;

	public void setEMail(String EMail) {
		this.EMail = EMail;
	}

	public String getEMail() {
		return EMail;
	}

	public void setCN(String CN) {
		this.CN = CN;
	}

	public String getCN() {
		return CN;
	}

	public void setOU(String OU) {
		this.OU = OU;
	}

	public String getOU() {
		return OU;
	}

	public void setO(String O) {
		this.O = O;
	}

	public String getO() {
		return O;
	}

	public void setL(String L) {
		this.L = L;
	}

	public String getL() {
		return L;
	}

	public void setS(String S) {
		this.S = S;
	}

	public String getS() {
		return S;
	}

	public void setC(String C) {
		this.C = C;
	}

	public String getC() {
		return C;
	}

	/**
	 * Appends each set part in the fixed order E, CN, O, OU, L, S, C, and puts a comma before a
	 * part only when some earlier part is set, so the text never starts with a comma. Example:
	 * with only O="Dev" and C="CN" set, the result is "O=Dev,C=CN". With nothing set, it is the
	 * empty string. A value that contains a comma is not quoted.
	 */
	public String getDN() {
		StringBuffer sb = new StringBuffer();
		if (EMail != null) {
			sb.append("E=" + EMail);
		}
		if (CN != null) {
			if (EMail == null) {
				sb.append("CN=" + CN);
			} else {
				sb.append(",CN=" + CN);
			}
		}
		if (O != null) {
			if (CN == null && EMail == null) {
				sb.append("O=" + O);
			} else {
				sb.append(",O=" + O);
			}
		}
		if (OU != null) {
			if (CN == null && EMail == null && O == null) {
				sb.append("OU=" + OU);
			} else {
				sb.append(",OU=" + OU);
			}
		}
		if (L != null) {
			if (CN == null && EMail == null && O == null && OU == null) {
				sb.append("L=" + L);
			} else {
				sb.append(",L=" + L);
			}
		}
		if (S != null) {
			if (CN == null && EMail == null && O == null && OU == null
					&& L == null) {
				sb.append("S=" + S);
			} else {
				sb.append(",S=" + S);
			}
		}
		if (C != null) {
			if (CN == null && EMail == null && O == null && OU == null
					&& L == null && S == null) {
				sb.append("C=" + C);
			} else {
				sb.append(",C=" + C);
			}
		}
		return sb.toString();
	}
}
