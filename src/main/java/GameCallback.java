public interface GameCallback
{
  // a game starts: free the menu art
  public void releaseImages();

  // show "Loading..." at once
  public void flushRepaints();

  // before the screens of a cleared level
  public void updateSlotMenu();
}
