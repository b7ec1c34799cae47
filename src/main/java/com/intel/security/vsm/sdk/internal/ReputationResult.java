/*
 * Reputation result for one package, adding threat details and risky URLs to AppDetails; toString
 * appends both after the inherited text.
 */
package com.intel.security.vsm.sdk.internal;

import java.util.List;

public class ReputationResult extends AppDetails {

	public ThreatDetail details;
	public List<RiskyUrl> riskyUrls;

	public ReputationResult(String pkgName) {
		super();
		this.pkgName=pkgName;
	}

	@Override
	public String toString() {

		StringBuilder sb=new StringBuilder("====Trust Reputation\n"+ super.toString());
		if (details!=null) {
				sb.append(details.toString());
		}
		if (riskyUrls!=null) {
			sb.append("==riskyURL: \n");
			// Each risky URL adds one name line and one rating line to the output.
			for (RiskyUrl r: riskyUrls) {
				sb.append("url.name = ");
				sb.append(r.url);
				sb.append("\n");
				sb.append("url.rating = ");
				sb.append(r.rating);
				sb.append("\n");
			}
		}

		return sb.toString();
	}
}
