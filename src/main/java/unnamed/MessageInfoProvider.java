package unnamed;

public interface MessageInfoProvider {
    MessageInfo getMessageInfo();
}
