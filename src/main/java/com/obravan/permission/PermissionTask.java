/*
 * Holds a deferred action: its type code, its argument, and the permissions it needs first.
 */
package com.obravan.permission;

public class PermissionTask {

  public int type;
  public Object param;
  public String[] permissions;

  public PermissionTask(int type, Object param, String... permissions) {
    this.type = type;
    this.param = param;
    this.permissions = permissions;
  }
}
