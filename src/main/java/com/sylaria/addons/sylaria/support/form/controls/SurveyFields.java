/*
 * Empty class with no fields or methods.
 */
package com.sylaria.addons.sylaria.support.form.controls;

public class SurveyFields {
}
