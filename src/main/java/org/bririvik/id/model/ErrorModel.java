/*
 * Carries the detail text of a failure as a model whose type is set to "Error".
 */
package org.bririvik.id.model;

public class ErrorModel extends ConcurrentModel {
    private String errorDetail;

    public ErrorModel(String errorDetail) {
        super();
        type = "Error";
        this.errorDetail = errorDetail;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
