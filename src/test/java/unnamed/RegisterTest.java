package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class RegisterTest {
  @Test
  public void formChecksThenTheServerMakesTheAccountAndFireLogsIn() throws Exception {
    ChessCanvas canvas = Emulator.startWithStandIn();
    Emulator.select(1);
    Form form = Emulator.form("注册");
    Emulator.submit(form);
    assertEquals("昵称必须填写", Emulator.alert(form));
    Emulator.fill(form, "小明", "12345");
    Emulator.submit(form);
    assertEquals("密码至少6位", Emulator.alert(form));
    // Null entries keep the nickname from the earlier fill.
    Emulator.fill(form, null, "123456", null, null, "12800138000");
    Emulator.submit(form);
    assertEquals("手机号码不正确", Emulator.alert(form));
    canvas.commandAction(new javax.microedition.lcdui.Command("返回", 2, 1), form);
    Emulator.shows(canvas);

    String id = Emulator.register("小明", "123456");
    assertTrue(id.length() > 0);
    Emulator.logIn(id, "123456");
    assertEquals("小明", Emulator.get(canvas, "nickname"));
    assertEquals(2, canvas.avatarIndex);
    assertTrue((Boolean) Emulator.get(canvas, "male"));
  }
}
