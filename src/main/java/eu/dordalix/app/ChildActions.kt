package eu.dordalix.app

/**
 * What the child's screens can ask of the app: read-aloud and sounds (AppAudio), and the
 * ViewModel's calls for rewards, breaks and the task in hand.
 */
class ChildActions(
    val speaking: Boolean,
    val onSpeak: (String) -> Unit,
    val onStopSpeech: () -> Unit,
    val onSound: (RewardSound) -> Unit,
    val onDismissReward: () -> Unit,
    val onDismissAllRewards: () -> Unit,
    val onBreak: () -> Unit,
    val onFinish: (StepTask, Boolean) -> Unit,
    val onToggleTimer: (StepTask) -> Unit,
    val onAddTime: (StepTask) -> Unit,
)
