// Stand-in for the host platform (kd.bos): the arguments of the audit-log event.
package kd.bos.entity.plugin.args;

public class BeforeSaveAuditLogArg {
}
