/*
 * Builds a CVR request describing the client. The constructor fills indexes 0 to 5 with a hex
 * machine id, operating system name and version, architecture, product name and product version,
 * then adds one more fixed parameter. Each field has a setter and a getter bound to one fixed
 * index, and the locale uses index 7.
 */
package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;
import com.zalrelix.eim.util.text.IdValidator;
import com.zalrelix.eim.util.common.MachineId;

public class ClientVersionCommand extends ParamCommand {

    public ClientVersionCommand(RequestQueue queue) {
        super(queue);
        setCommandName("CVR");
        // The machine id is the hex form of MachineId.getBytes() with a 0x prefix.
        setMachineId("0x" + IdValidator.toHex(MachineId.getBytes()));
        setOsName("winnt");
        setOsVersion("5.1");
        setArchitecture("i386");
        setProductName("MSNMSGR");
        setProductVersion("8.5.1288.816");
        // This is added only after indexes 0 to 5 have been set by the calls above.
        addParam("MSMSGS");
    }

    public void setMachineId(String machineId) {
        setParam(0, machineId);
    }

    public String getMachineId() {
        return getParam(0);
    }

    public void setOsName(String osName) {
        setParam(1, osName);
    }

    public String getOsName() {
        return getParam(1);
    }

    public void setOsVersion(String osVersion) {
        setParam(2, osVersion);
    }

    public String getOsVersion() {
        return getParam(2);
    }

    public void setArchitecture(String architecture) {
        setParam(3, architecture);
    }

    public String getArchitecture() {
        return getParam(3);
    }

    public void setProductName(String productName) {
        setParam(4, productName);
    }

    public String getProductName() {
        return getParam(4);
    }

    public void setProductVersion(String productVersion) {
        setParam(5, productVersion);
    }

    public String getProductVersion() {
        return getParam(5);
    }

    public void setLocale(String locale) {
        setParam(7, locale);
    }

    public String getLocale() {
        return getParam(7);
    }
}
