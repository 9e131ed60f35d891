package org.bririvik.id.model;

public class DSCertModel extends ConcurrentModel {
    /**
     * Base64 of the PEM text of the document signer certificate.
     */
    private String dsCert;

    public DSCertModel(String dsCert) {
        super();
        type = "DSCert";
        this.dsCert = dsCert;
    }

    public String getDsCert() {
        return dsCert;
    }
}
