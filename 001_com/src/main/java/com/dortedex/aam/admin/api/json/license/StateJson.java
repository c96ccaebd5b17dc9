/*
 * Reports the state of a system description as a state text plus a message.
 */
package com.dortedex.aam.admin.api.json.license;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * State of a system description.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class StateJson {

    private String state;

    private String message;
}
