/*
 * Holds the description of a content filter: the filtered topic's name, the related topic's name,
 * the filter class name, the filter expression and its parameter list. The constructor sets all
 * five values together, and each can later be replaced through its setter. No method checks or
 * transforms a value, so nulls and empty strings are stored exactly as given.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import java.util.List;

public class ContentFilterProperty_t {
    private String contentFilteredTopicName;
    private String relatedTopicName;
    private String filterClassName;
    private String filgterExpression;
    /**
     * Held by reference: the constructor, getter and setter all pass the same List object through,
     * so changes made by any holder of that list are seen here.
     */
    private List<String> expressionParameters;

    /**
     * Takes the five values in field order and stores each one as given, with no null or empty
     * checks.
     */
    public ContentFilterProperty_t(final String contentFilteredTopicName, final String relatedTopicName, final String filterClassName, final String filgterExpression,
            final List<String> expressionParameters) {
        super();
        this.contentFilteredTopicName = contentFilteredTopicName;
        this.relatedTopicName = relatedTopicName;
        this.filterClassName = filterClassName;
        this.filgterExpression = filgterExpression;
        this.expressionParameters = expressionParameters;
    }

    /**
     * @return the contentFilteredTopicName
     */
    public String getContentFilteredTopicName() {
        return this.contentFilteredTopicName;
    }

    /**
     * @param contentFilteredTopicName
     *            the contentFilteredTopicName to set
     */
    public void setContentFilteredTopicName(final String contentFilteredTopicName) {
        this.contentFilteredTopicName = contentFilteredTopicName;
    }

    /**
     * @return the relatedTopicName
     */
    public String getRelatedTopicName() {
        return this.relatedTopicName;
    }

    /**
     * @param relatedTopicName
     *            the relatedTopicName to set
     */
    public void setRelatedTopicName(final String relatedTopicName) {
        this.relatedTopicName = relatedTopicName;
    }

    /**
     * @return the filterClassName
     */
    public String getFilterClassName() {
        return this.filterClassName;
    }

    /**
     * @param filterClassName
     *            the filterClassName to set
     */
    public void setFilterClassName(final String filterClassName) {
        this.filterClassName = filterClassName;
    }

    /**
     * @return the filgterExpression
     */
    public String getFilgterExpression() {
        return this.filgterExpression;
    }

    /**
     * @param filgterExpression
     *            the filgterExpression to set
     */
    public void setFilgterExpression(final String filgterExpression) {
        this.filgterExpression = filgterExpression;
    }

    /**
     * @return the expressionParameters
     */
    public List<String> getExpressionParameters() {
        return this.expressionParameters;
    }

    /**
     * @param expressionParameters
     *            the expressionParameters to set
     */
    public void setExpressionParameters(final List<String> expressionParameters) {
        // Replaces the list reference without copying it; passing null makes
        // getExpressionParameters return null.
        this.expressionParameters = expressionParameters;
    }

}
