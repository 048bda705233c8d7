package unnamed

// Temporary, until the stickers feature (issue 6) lands: the Stickers tab is a plain Fragment.
// The stickers branch replaces this file with the alias to ui.fragments.stickles.StickersFragment.
typealias StickersFragment = androidx.fragment.app.Fragment
