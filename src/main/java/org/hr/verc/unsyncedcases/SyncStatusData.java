/*
 * Serializable snapshot of one sync step, sent in broadcasts and dialog arguments. Defaults are
 * empty strings, zero progress and an empty case list.
 */
package org.hr.verc.unsyncedcases;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.hr.model.CaseDataSet;

public class SyncStatusData implements Serializable {

    public CaseDataSet caseDataSet = null;
    public String message = "";
    public int progress = 0;
    public String status = "";
    public Throwable throwable = null;
    public List<CaseDataSet> unsyncedCases = new ArrayList<>();

}
